/*
 * Stored draft wrapper holding the payload's JSON text and its save time.
 */
package com.lornera.petmemo.data.mock

data class FyDraftSnapshot(
    val key: String,
    val payloadJson: String,
    val savedAt: Long
)
