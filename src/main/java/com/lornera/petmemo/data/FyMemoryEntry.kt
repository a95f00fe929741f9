/*
 * Describes one dated entry in a memory book, tagged with a source type and pet; selected defaults
 * to true.
 */
package com.lornera.petmemo.data

data class FyMemoryEntry(
    val id: String,
    val sourceType: String,
    val petId: String,
    val petName: String,
    val title: String,
    val subtitle: String,
    val dateMillis: Long,
    val selected: Boolean = true
)
