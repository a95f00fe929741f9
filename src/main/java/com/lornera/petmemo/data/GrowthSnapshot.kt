/*
 * Records one pet's value for a named metric at one date.
 */
package com.lornera.petmemo.data

data class GrowthSnapshot(
    val id: String,
    val petId: String,
    val date: Long,
    val metric: String,
    val value: Float
)
