/*
 * Describes a diary pet; only the id, name, species and home date must be given, and the other
 * fields have defaults.
 */
package com.lornera.petmemo.data

data class DiaryPet(
    val id: String,
    val name: String,
    val species: String,
    val homeDate: Long,           // 养宠起始时间
    val birthdayMillis: Long = 0L,// 生日（毫秒）
    val neutered: Boolean = false,// 是否已绝育（默认否）
    val breedId: String = ""      // 品种 ID
)
