/*
 * Drives the pet archive tab of MainActivity under Robolectric, seeding DiaryPetStore first and
 * then checking both the screen and the store after each tap. The helpers share the activity and
 * its controller: open() marks onboarding completed, builds and resumes the activity and switches
 * to the pet tab, and every click helper drains the main looper afterwards. Destructive actions go
 * through the dialog tagged fy_confirm, so each delete or breed change is followed by confirm().
 * The tests cover recent notes, weight entry and validation, breed chips, and deleting pets
 * together with their records.
 */
package com.lornera.petmemo.pet

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.PetContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PetArchiveTest {
    /**
     * Set by open(); the third test keeps it so it can recreate the activity while a confirm
     * dialog is showing.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    private lateinit var act: MainActivity
    /**
     * Runs everything queued on the paused main looper, so posted work such as fragment
     * transactions and dialog shows has finished before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun open() {
        OnboardingPrefs.markCompleted()
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        act = ctl.get()
        act.findViewById<View>(R.id.tab_pet).performClick(); idle()
    }
    private fun tap(id: Int) { act.findViewById<View>(id).performClick(); idle() }
    /**
     * Returns null when no fragment carries the tag, so callers that use !! fail at the missing
     * dialog itself.
     */
    private fun dialog(tag: String): Dialog? =
        (act.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog
    /**
     * Presses OK on the shared confirm dialog; every delete and breed change in these tests takes
     * effect only after this.
     */
    private fun confirm() { dialog("fy_confirm")!!.findViewById<View>(R.id.btn_confirm_ok).performClick(); idle() }
    private fun rv(id: Int) = act.findViewById<RecyclerView>(id)
    /**
     * Returns the weight field so a caller can read the error it was given, since invalid input
     * leaves the sheet open.
     */
    private fun saveWeight(kg: String): EditText {
        val d = dialog("WriteWeightSheet")!!
        val et = d.findViewById<EditText>(R.id.et_weight_kg)
        et.setText(kg); d.findViewById<View>(R.id.btn_save_weight).performClick(); idle()
        return et
    }

    @Test
    fun archiveShowsRecentNotesAndKeepsWeightsBreedAndDeletion() {
        val pet = DiaryPetStore.addPet("豆包", "猫")
        val day = DiaryPetStore.startOfDay(System.currentTimeMillis())
        // Six notes for i = 0..5, dated today back to five days earlier, each a day (86,400,000
        // ms) apart.
        for (i in 0..5) DiaryPetStore.addNote(pet.id, "记$i", "开心", eventDay = day - i * 86_400_000L)
        open()
        assertEquals("豆包", act.findViewById<TextView>(R.id.tv_pet_name).text.toString())
        // Only five of the six notes are expected in this list.
        assertEquals(5, rv(R.id.rv_recent_notes).adapter!!.itemCount)
        // Tapping the first note row is expected to open the note action sheet.
        rv(R.id.rv_recent_notes).findViewHolderForAdapterPosition(0)!!.itemView.performClick(); idle()
        assertTrue(dialog("NoteActionSheet")!!.isShowing)
        dialog("NoteActionSheet")!!.dismiss(); idle()

        tap(R.id.btn_add_weight)
        saveWeight("4.5")
        assertEquals("体重已记录", ShadowToast.getTextOfLatestToast())
        // The text "4.5" must be stored as exactly one weight of 4.5f.
        assertEquals(listOf(4.5f), DiaryPetStore.getWeightsForPet(pet.id).map { it.kg })
        assertEquals(View.GONE, act.findViewById<View>(R.id.tv_weights_empty).visibility)
        // Deleting a weight row only asks for confirmation; the record is gone only after
        // confirm().
        rv(R.id.rv_pet_weights).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(R.id.btn_delete_weight).performClick(); idle()
        confirm()
        assertTrue(DiaryPetStore.getWeightsForPet(pet.id).isEmpty())
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.tv_weights_empty).visibility)

        val chips = act.findViewById<LinearLayout>(R.id.ll_breed_chips)
        // With the pet added under the type 猫, the breed row is expected to hold 12 chips, and the
        // one at index 1 is cat_bsh.
        assertEquals(12, chips.childCount)
        chips.getChildAt(1).performClick(); idle()
        confirm()
        // The breed change is written to the store, and the label and the chip's selected state
        // must follow it.
        assertEquals("cat_bsh", DiaryPetStore.getPet(pet.id)!!.breedId)
        assertEquals("当前品种：英国短毛猫", act.findViewById<TextView>(R.id.tv_breed_selected).text.toString())
        assertTrue(chips.getChildAt(1).isSelected)

        // Deleting the only pet should leave the store empty and show the empty state.
        tap(R.id.btn_delete_pet)
        confirm()
        assertTrue(DiaryPetStore.getPets().isEmpty())
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.ll_pet_sheet_empty).visibility)
    }

    @Test
    fun weightSheetRefusesZeroNegativeAndUnreadableInput() {
        val pet = DiaryPetStore.addPet("豆包", "猫")
        open()
        tap(R.id.btn_add_weight)
        // Covers empty, zero, negative, non-numeric and double-dot input; each must give the same
        // error and keep the sheet open.
        for (bad in listOf("", "0", "-1.5", "abc", "4..2")) {
            // The bad input is passed as the assertion message, so a failure names the value that
            // got through.
            assertEquals(bad, "请输入大于 0 的体重数值", saveWeight(bad).error?.toString())
            assertTrue(dialog("WriteWeightSheet")!!.isShowing)
        }
        assertTrue(DiaryPetStore.getWeightsForPet(pet.id).isEmpty())
        // The store itself refuses a zero weight by returning null, so the rule holds without the
        // sheet as well.
        assertNull(DiaryPetStore.addWeight(pet.id, 0f))
    }

    @Test
    fun deletingAPetRemovesItsRecordsAndFallsBackToTheNextPet() {
        val a = DiaryPetStore.addPet("豆包", "猫")
        val b = DiaryPetStore.addPet("团子", "狗")
        for (p in listOf(a, b)) {
            DiaryPetStore.addNote(p.id, "日常", "开心")
            DiaryPetStore.addWeight(p.id, 3f)
            // Each pet gets notes, a weight and milestones, so the delete can be checked for
            // removing all three record kinds for one pet only.
            DiaryPetStore.ensureMilestonesForPet(p)
        }
        open()
        tap(R.id.btn_delete_pet)
        // Cancelling must leave both pets in place.
        dialog("fy_confirm")!!.findViewById<View>(R.id.btn_confirm_cancel).performClick(); idle()
        assertEquals(2, DiaryPetStore.getPets().size)
        // Recreated, the confirm has lost its action, so it is closed rather than left to do nothing.
        tap(R.id.btn_delete_pet)
        act = ctl.recreate().get(); idle()
        assertNull(act.supportFragmentManager.findFragmentByTag("fy_confirm"))
        assertEquals(2, DiaryPetStore.getPets().size)

        // The pet on screen is a, the first one added, so this removes a and must hand the screen
        // and PetContext over to b.
        tap(R.id.btn_delete_pet)
        confirm()
        assertEquals(listOf(b.id), DiaryPetStore.getPets().map { it.id })
        assertTrue(DiaryPetStore.getNotesForPet(a.id).isEmpty())
        assertTrue(DiaryPetStore.getWeightsForPet(a.id).isEmpty())
        assertTrue(DiaryPetStore.getMilestonesForPet(a.id).isEmpty())
        assertEquals(1, DiaryPetStore.getWeightsForPet(b.id).size)
        assertTrue(DiaryPetStore.getMilestonesForPet(b.id).isNotEmpty())
        assertEquals(b.id, PetContext.currentPetId)
        assertEquals("团子", act.findViewById<TextView>(R.id.tv_pet_name).text.toString())

        // Deleting the last pet must clear the current pet id and hide the content.
        tap(R.id.btn_delete_pet)
        confirm()
        assertNull(PetContext.currentPetId)
        assertEquals(View.GONE, act.findViewById<View>(R.id.ll_pet_sheet_content).visibility)
    }
}
