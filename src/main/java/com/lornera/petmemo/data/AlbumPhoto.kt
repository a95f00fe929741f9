/*
 * Data class for one album photo, owned by a member id and optionally linked to a pet.
 */
package com.lornera.petmemo.data

data class AlbumPhoto(
    val id: String,
    val memberId: String,
    val petId: String?,        // 所属宠物（可空）
    val month: String,
    val path: String,
    val caption: String,
    val liked: Boolean,
    val createdAt: Long
)
