/*
 * Immutable weight reading for a pet, a Float in kg taken at recordedAt.
 */
package com.lornera.petmemo.data

data class PetWeightRecord(
    val id: String,
    val petId: String,
    val recordedAt: Long,
    val kg: Float,
    val bcsWord: String = ""
)
