/*
 * Bounty form fields with defaults; it lacks the id, title and status that FyBountyTask carries.
 */
package com.lornera.petmemo.data

data class FyBountyDraft(
    val creatorMemberId: String = "",
    val petId: String = "",
    val taskType: String = "铲屎",
    val detail: String = "",
    val points: Int = 20,
    val deadlineLabel: String = "今天 20:00 前"
)
