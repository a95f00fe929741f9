/*
 * Immutable pet milestone entry; by default it is not done, doneAt is 0 and templateId is null.
 */
package com.lornera.petmemo.data

data class PetMilestoneRecord(
    val id: String,
    val petId: String,
    val templateId: String? = null,
    val title: String,
    val groupKey: String,
    val done: Boolean = false,
    val doneAt: Long = 0,
    val note: String = ""
)
