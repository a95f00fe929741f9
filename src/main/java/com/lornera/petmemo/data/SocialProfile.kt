/*
 * Immutable link from a pet to a companion; companionPetId may be null, but companionName must be
 * given, and personalityTags holds any number of tags.
 */
package com.lornera.petmemo.data

data class SocialProfile(
    val id: String,
    val petId: String,
    val companionPetId: String?,
    val companionName: String,
    val relationType: String,
    val metAt: Long,
    val metPlace: String,
    val personalityTags: List<String>
)
