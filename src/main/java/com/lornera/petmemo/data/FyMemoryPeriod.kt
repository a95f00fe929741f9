/*
 * Defines the memory period keys as string constants and maps each to a display label.
 */
package com.lornera.petmemo.data

object FyMemoryPeriod {
    const val MONTH = "MONTH"
    const val QUARTER = "QUARTER"
    const val ANNIVERSARY = "ANNIVERSARY"

    /**
     * MONTH has no branch of its own, so it and any unrecognized value get the else label.
     */
    fun label(period: String): String = when (period) {
        QUARTER -> "本季精选"
        ANNIVERSARY -> "入家纪念"
        else -> "本月回忆"
    }
}
