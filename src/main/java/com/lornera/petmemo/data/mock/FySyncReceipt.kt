/*
 * Result of one simulated sync call, also kept as JSON in the receipt history.
 */
package com.lornera.petmemo.data.mock

data class FySyncReceipt(
    val syncId: String,
    val timestamp: Long,
    val status: String,
    val action: String = "",
    val latencyMs: Long = 0L
)
