/*
 * Names the bounty status strings and maps each one to a display label.
 */
package com.lornera.petmemo.data

object FyBountyStatus {
    const val OPEN = "OPEN"
    const val IN_PROGRESS = "IN_PROGRESS"
    const val PENDING_REVIEW = "PENDING_REVIEW"
    const val COMPLETED = "COMPLETED"

    /**
     * OPEN has no branch of its own, so it and any unknown string get the else label.
     */
    fun label(status: String): String = when (status) {
        IN_PROGRESS -> "进行中"
        PENDING_REVIEW -> "待验收"
        COMPLETED -> "已结单"
        else -> "待认领"
    }
}
