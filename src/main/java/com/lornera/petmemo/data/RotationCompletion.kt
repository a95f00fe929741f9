/*
 * Immutable record of a member completing a task on a dateKey, with its doneAt time.
 */
package com.lornera.petmemo.data

data class RotationCompletion(
    val taskId: String,
    val memberId: String,
    val dateKey: String,
    val doneAt: Long
)
