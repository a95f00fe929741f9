/*
 * Holds editable memory book settings; defaults are an empty title, MONTH period, AZURE_PAPER
 * cover and no pets.
 */
package com.lornera.petmemo.data

data class FyMemoryDraft(
    val title: String = "",
    val period: String = FyMemoryPeriod.MONTH,
    val coverTheme: String = FyCoverTheme.AZURE_PAPER,
    val dedication: String = "",
    val selectedPetIds: List<String> = emptyList()
)
