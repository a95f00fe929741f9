/*
 * Lists the cover theme keys and gives each one a display label.
 */
package com.lornera.petmemo.data

object FyCoverTheme {
    const val AZURE_PAPER = "AZURE_PAPER"
    const val WARM_CREAM = "WARM_CREAM"
    const val MINT_MORNING = "MINT_MORNING"

    /**
     * AZURE_PAPER and any unknown key share the else label.
     */
    fun label(theme: String): String = when (theme) {
        WARM_CREAM -> "暖米胶片"
        MINT_MORNING -> "薄荷晨光"
        else -> "天青手账纸"
    }
}
