/*
 * A shared expense split among member ids by per-member weights, with a settled flag.
 */
package com.lornera.petmemo.data

data class ExpenseShare(
    val id: String,
    val amount: Double,
    val purpose: String,
    val memberIds: List<String>,
    val weights: Map<String, Float>,
    val settled: Boolean,
    val date: Long
)
