/*
 * Robolectric test that stores a pet and notes on two days, then re-initialises the store over the
 * same preferences file as a restart would. It expects the pet, the current pet id, and the notes
 * with the newest day first.
 */
package com.lornera.petmemo

import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.MMKVStore
import com.lornera.petmemo.util.PetContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiaryStoreTest {

    @Test
    fun petAndNotesAreKeptOnTheDeviceAndReadBackNewestDayFirst() {
        // Pins the Robolectric SDK level at 35, so a runner configured differently fails here
        // first.
        assertEquals(35, android.os.Build.VERSION.SDK_INT)
        val pet = DiaryPetStore.addPet("豆包", "猫")
        val day = DiaryPetStore.startOfDay(System.currentTimeMillis())
        DiaryPetStore.addNote(pet.id, "昨天去公园", "开心", eventDay = day - 86_400_000L)
        DiaryPetStore.addNote(pet.id, "今天洗澡", "焦虑", eventDay = day)

        // a fresh store over the same preferences file, as after a restart
        MMKVStore.init(RuntimeEnvironment.getApplication())
        assertEquals(listOf("豆包"), DiaryPetStore.getPets().map { it.name })
        assertEquals(pet.id, PetContext.currentPetId)
        assertEquals(listOf("今天洗澡", "昨天去公园"), DiaryPetStore.getNotesForPet(pet.id).map { it.content })
    }
}
