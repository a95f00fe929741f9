/*
 * Holds one member's sticker and comment on a note, keeping the member's name and color beside
 * memberId.
 */
package com.lornera.petmemo.data

data class FyDiaryAnnotation(
    val id: String,
    val noteId: String,
    val memberId: String,
    val memberName: String,
    val memberColor: String,
    val sticker: String,
    val comment: String,
    val createdAt: Long
)
