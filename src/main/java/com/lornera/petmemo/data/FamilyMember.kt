/*
 * A family member with a relation, avatar color, permission and linked pet ids, which default to
 * an empty list.
 */
package com.lornera.petmemo.data

data class FamilyMember(
    val id: String,
    val name: String,
    val relation: String,
    val avatarColor: String,
    val permission: String,
    /** 该成员关联的宠物 ID 列表。 */
    val petIds: List<String> = emptyList()
)
