/*
 * Holds one bounty task, whose status is a FyBountyStatus string that starts at OPEN.
 */
package com.lornera.petmemo.data

/**
 * claimedAt, submittedAt and completedAt default to 0, while createdAt takes the clock time at the
 * moment the object is built.
 */
data class FyBountyTask(
    val id: String,
    val creatorMemberId: String,
    val assigneeMemberId: String? = null,
    val petId: String,
    val taskType: String,
    val title: String,
    val detail: String,
    val points: Int,
    val deadlineLabel: String,
    val status: String = FyBountyStatus.OPEN,
    val feedbackNote: String = "",
    val syncId: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val claimedAt: Long = 0L,
    val submittedAt: Long = 0L,
    val completedAt: Long = 0L
)
