/*
 * Holds a memory book with its period and label, pets by id and name, cover theme, dedication and
 * entries; createdAt defaults to creation time.
 */
package com.lornera.petmemo.data

data class FyMemoryBook(
    val id: String,
    val title: String,
    val period: String,
    val periodLabel: String,
    val petIds: List<String>,
    val petNames: List<String>,
    val coverTheme: String,
    val dedication: String,
    val entries: List<FyMemoryEntry>,
    val syncId: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
