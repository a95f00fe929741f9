/*
 * Immutable value pairing a pet's mood with a dateKey; noteId may be null.
 */
package com.lornera.petmemo.data

data class MoodTag(
    val id: String,
    val petId: String,
    val mood: String,
    val dateKey: String,
    val noteId: String?
)
