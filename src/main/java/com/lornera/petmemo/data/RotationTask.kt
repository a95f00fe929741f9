/*
 * Immutable task given to a member on an Int weekday; rotate defaults to false.
 */
package com.lornera.petmemo.data

data class RotationTask(
    val id: String,
    val weekday: Int,
    val taskType: String,
    val memberId: String,
    val rotate: Boolean = false
)
