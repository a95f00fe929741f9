/*
 * Persists the selected pet's id in MMKV and checks it against DiaryPetStore's pets, falling back
 * to the first pet when the stored id no longer matches.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.DiaryPet

/**
 * 共享的「当前宠物」。
 *
 * 持久化到 MMKV，应用重启后仍保留上次选中的宠物；
 * 如果旧 id 已被删除，自动回退到列表第一只。
 */
object PetContext {
    private const val KEY_CURRENT_PET_ID = "diary_current_pet_id"

    var currentPetId: String?
        get() = MMKVStore.getString(KEY_CURRENT_PET_ID).ifEmpty { null }
        set(id) {
            // Null is stored as an empty string, which the getter reads back as null.
            MMKVStore.putString(KEY_CURRENT_PET_ID, id.orEmpty())
        }

    fun clear() {
        MMKVStore.remove(KEY_CURRENT_PET_ID)
    }

    /** 当前有效宠物：优先按 id 取；找不到则回退到首只。 */
    fun currentPet(): DiaryPet? {
        val pets = DiaryPetStore.getPets()
        if (pets.isEmpty()) return null
        val current = currentPetId?.let { id -> pets.find { it.id == id } }
        return current ?: pets.first().also { currentPetId = it.id }
    }
}
