/*
 * Holds one family member's points alongside completed and total counts and a completion rate.
 */
package com.lornera.petmemo.data

data class FyMemberContribution(
    val member: FamilyMember,
    val points: Int,
    val completedCount: Int,
    val totalCount: Int,
    val completionRate: Int
)
