/*
 * Data class with value equality over id, content and createdAt.
 */
package com.lornera.petmemo.data

data class RecordItem(
    val id: String,
    val content: String,
    val createdAt: Long,
)
