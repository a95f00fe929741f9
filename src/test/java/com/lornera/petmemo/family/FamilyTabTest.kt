/*
 * Robolectric tests for the family tab of MainActivity and the screens it opens: members, login
 * and logout, agreement pages, feedback, album, expense sharing and the profile page. open() marks
 * onboarding done, builds MainActivity through a kept controller and switches to the family tab.
 * Every other helper reads through a, so open() must run first, except in tests that build their
 * own activity. Bottom sheets are found by fragment tag. started() takes the next started intent,
 * checks its target class and builds that activity, so the flow can continue on the new screen.
 */
package com.lornera.petmemo.family

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.config.AppConfig
import com.lornera.petmemo.data.AlbumPhoto
import com.lornera.petmemo.ui.feedback.FeedbackDialog
import com.lornera.petmemo.ui.login.LoginActivity
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.memory.MemoryBookStudioActivity
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.ui.splash.SplashActivity
import com.lornera.petmemo.ui.webview.WebViewActivity
import com.lornera.petmemo.util.FamilyStore
import com.lornera.petmemo.util.PetMemoStore
import com.lornera.petmemo.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FamilyTabTest {
    /**
     * The controller is kept, not just the activity, so the login test can pause and resume
     * MainActivity to refresh it.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    private val a get() = ctl.get()

    /**
     * idle runs every task due now without advancing the looper clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun open() {
        OnboardingPrefs.markCompleted()
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        tap(a.findViewById(R.id.tab_family))
    }
    private fun tap(v: View) { v.performClick(); idle() }
    private fun tap(id: Int) = tap(a.findViewById<View>(id))
    private fun txt(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun txt(id: Int) = txt(a.window.decorView, id)
    private fun str(id: Int, vararg f: Any) = a.getString(id, *f)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun sheet(tag: String): Dialog = (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
    /**
     * Depth-first search for the first TextView whose text matches exactly; returns null when
     * there is none.
     */
    private fun View.find(t: String): View? = if (this is TextView && text.toString() == t) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(t) } }
    /**
     * The parent of the label's TextView is taken as the clickable entry row; the !! fails if the
     * label is missing.
     */
    private fun entry(label: Int) = tap(a.window.decorView.find(str(label))!!.parent as View)
    private fun rows(id: Int): List<View> = a.findViewById<RecyclerView>(id).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    /**
     * Member rows are the children of the first child of ll_members_host, in display order.
     */
    private fun members() = (a.findViewById<ViewGroup>(R.id.ll_members_host).getChildAt(0) as ViewGroup)
        .let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun names() = members().map { txt(it, R.id.tv_member_name) }
    private fun <T : Activity> started(c: Class<T>, from: Activity = a): T {
        // nextStartedActivity consumes the intent, so each started() call needs its own new
        // launch.
        val i = shadowOf(from).nextStartedActivity
        assertEquals(c.name, i.component!!.className)
        return Robolectric.buildActivity(c, i).setup().get()
    }
    private fun assertWeb(from: Activity, url: String, title: Int) {
        val w = started(WebViewActivity::class.java, from)
        // lastLoadedUrl is the last URL the WebView was told to load, as Robolectric's shadow
        // records it.
        assertEquals(url, shadowOf(w.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertEquals(w.getString(title), txt(w.window.decorView, R.id.tv_title))
    }
    private fun saveMember(name: String, relation: Int? = null) {
        val d = sheet("invite_member")
        d.findViewById<EditText>(R.id.et_member_name).setText(name)
        // relation is a spinner position; passing null keeps the current choice, as the edit below
        // that keeps 保姆 shows.
        relation?.let { d.findViewById<Spinner>(R.id.sp_relation).setSelection(it) }
        tap(d.findViewById(R.id.btn_save_member))
    }
    private fun confirm() = tap(sheet("fy_confirm").findViewById(R.id.btn_confirm_ok))

    @Test
    fun membersListInviteSampleStatsAndAbout() {
        open()
        // A fresh install lists only the default member 我, with zero stats and the empty tips
        // shown.
        assertEquals(listOf("我"), names())
        assertEquals(str(R.string.mine_stats_fmt, 0, 0), txt(R.id.tv_mine_stats))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_mine_empty_tips).visibility)
        assertEquals("宠跃宠物日常本 · 由 示例工作室 提供", txt(R.id.tv_profile_about))
        tap(R.id.btn_mine_add_pet)
        // Spinner position 1 is expected to show the relation 家人.
        saveMember("阿杰", 1)
        assertEquals(listOf("我", "阿杰"), names())
        assertEquals("家人", txt(members()[1], R.id.tv_member_relation))
        tap(R.id.btn_clear_all_data)
        // 4 tasks x 7 days + 5 shares + 2 photos
        assertEquals(str(R.string.fy_seed_done, 35), toast())
        // The counts in the stores must add up to the 35 reported in the toast.
        assertEquals(35, FamilyStore.rotationTasks().size + FamilyStore.shares().size + FamilyStore.albumPhotos().size)
        // Seeding sample data leaves the member list as it was.
        assertEquals(listOf("我", "阿杰"), FamilyStore.members().map { it.name })
    }

    @Test
    fun memberChecks() {
        open()
        tap(R.id.btn_mine_add_pet)
        // The delete button is hidden when the sheet adds a new member.
        assertEquals(View.GONE, sheet("invite_member").findViewById<View>(R.id.btn_delete_member).visibility)
        // A name of only spaces is refused with a field error, the sheet stays open, and nothing
        // is saved.
        saveMember("   ")
        assertNotNull(sheet("invite_member").findViewById<EditText>(R.id.et_member_name).error)
        assertEquals(1, FamilyStore.members().size)
        // Spinner position 2 is expected to store the relation 保姆.
        saveMember("王阿姨", 2)
        tap(members()[1].findViewById(R.id.btn_edit_member))
        saveMember("王姨")
        assertEquals("王姨" to "保姆", FamilyStore.members()[1].let { it.name to it.relation })
        tap(members()[1].findViewById(R.id.btn_edit_member))
        tap(sheet("invite_member").findViewById(R.id.btn_delete_member))
        // Cancel on the confirm sheet keeps the member and leaves the invite sheet open, so delete
        // can be tapped again.
        tap(sheet("fy_confirm").findViewById(R.id.btn_confirm_cancel))
        assertEquals(2, FamilyStore.members().size)
        tap(sheet("invite_member").findViewById(R.id.btn_delete_member))
        confirm()
        assertEquals(listOf("我"), names())
        assertEquals(listOf("我"), FamilyStore.members().map { it.name })
    }

    @Test
    fun loginShowsNicknameAndMaskedPhoneAndLogoutClears() {
        open()
        tap(R.id.btn_account_action)
        val login = started(LoginActivity::class.java)
        // An 11-digit number starting with 1, a code and a ticked privacy box form a valid login.
        login.findViewById<EditText>(R.id.et_phone).setText("13812345678")
        login.findViewById<EditText>(R.id.et_code).setText("2468")
        login.findViewById<View>(R.id.cb_privacy).performClick()
        tap(login.findViewById(R.id.btn_login))
        assertEquals(str(R.string.login_success_toast), toast())
        assertTrue(login.isFinishing)
        // Pausing and resuming MainActivity makes the account card show the new login state.
        ctl.pause().resume()
        // The nickname uses the last four digits, and the subtitle hides the middle four:
        // 13812345678 becomes 138****5678.
        assertEquals("用户5678", txt(R.id.tv_account_title))
        assertEquals("138****5678", txt(R.id.tv_account_subtitle))
        assertEquals("13812345678", UserPrefs.userPhone)
        tap(R.id.btn_account_action)
        // Logout goes through the confirm sheet before clearing the login state.
        confirm()
        assertEquals(str(R.string.profile_logout_done), toast())
        assertFalse(UserPrefs.isLoggedIn())
        assertEquals(str(R.string.profile_account_title), txt(R.id.tv_account_title))
        assertEquals(str(R.string.profile_login_now), txt(R.id.btn_account_action))
    }

    @Test
    fun loginChecks() {
        val l = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Each attempt breaks one rule and expects the matching toast; the screen must stay open
        // and logged out.
        fun attempt(phone: String, code: String, tick: Boolean, toastId: Int) {
            l.findViewById<EditText>(R.id.et_phone).setText(phone)
            l.findViewById<EditText>(R.id.et_code).setText(code)
            l.findViewById<android.widget.CheckBox>(R.id.cb_privacy).isChecked = tick
            tap(l.findViewById(R.id.btn_login))
            assertEquals(l.getString(toastId), toast())
        }
        // A 10-digit number and an 11-digit number starting with 2 both get the phone hint.
        attempt("1381234567", "1", true, R.string.login_phone_hint)
        attempt("23812345678", "1", true, R.string.login_phone_hint)
        attempt("13812345678", "  ", true, R.string.login_code_hint)
        attempt("13812345678", "1", false, R.string.login_privacy_required)
        assertFalse(UserPrefs.isLoggedIn())
        assertFalse(l.isFinishing)
        tap(l.findViewById(R.id.btn_send_code))
        assertEquals(l.getString(R.string.login_code_sent), toast())
        // After a code is sent, the send button is disabled.
        assertFalse(l.findViewById<View>(R.id.btn_send_code).isEnabled)
    }

    @Test
    fun agreementRowsAndConsentLinksOpenTheirPages() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash screen shows the consent dialog, whose two links each open a WebView page
        // with their own URL and title.
        val consent = ShadowDialog.getLatestDialog()
        tap(consent.findViewById(R.id.tv_privacy_policy))
        assertWeb(splash, AppConfig.PRIVACY_POLICY_URL, R.string.privacy_policy_title)
        tap(consent.findViewById(R.id.tv_user_agreement))
        assertWeb(splash, AppConfig.USER_AGREEMENT_URL, R.string.user_agreement_title)
        // The same two pages also open from the family tab's agreement rows.
        open()
        tap(R.id.ll_user_agreement_row)
        assertWeb(a, AppConfig.USER_AGREEMENT_URL, R.string.user_agreement_title)
        tap(R.id.ll_privacy_row)
        assertWeb(a, AppConfig.PRIVACY_POLICY_URL, R.string.privacy_policy_title)
    }

    @Test
    fun feedbackRefusesEmptyAndTooLongAndKeepsValid() {
        open()
        tap(R.id.ll_feedback_row)
        val d = sheet("feedback_sheet")
        val content = d.findViewById<EditText>(R.id.et_feedback_content)
        // Input of only spaces and input of 501 characters are both refused with a field error,
        // and the dialog stays open.
        for (t in listOf("  ", "喵".repeat(501))) {
            content.setText(t)
            tap(d.findViewById(R.id.btn_submit_feedback))
            assertNotNull(content.error)
            assertTrue(d.isShowing)
        }
        // Exactly 500 characters is accepted; the contact is saved trimmed and the sheet is
        // removed.
        content.setText("喵".repeat(500))
        d.findViewById<EditText>(R.id.et_feedback_contact).setText(" a@b.cn ")
        tap(d.findViewById(R.id.btn_submit_feedback))
        assertEquals(str(R.string.feedback_success), toast())
        assertEquals(listOf("喵".repeat(500) to "a@b.cn"), FeedbackDialog.saved().map { it.content to it.contact })
        assertNull(a.supportFragmentManager.findFragmentByTag("feedback_sheet"))
    }

    @Test
    fun albumShowsThisMonthAddsLikesAndOpensStudio() {
        open()
        // A photo dated 2000-01 is stored but must not appear, since the grid shows only the
        // current month.
        FamilyStore.addPhoto(AlbumPhoto("old", "x", null, "2000-01", "", "旧照", false, 1L))
        entry(R.string.fy_album_entry)
        assertTrue(rows(R.id.rv_grid).isEmpty())
        tap(R.id.btn_upload)
        assertEquals(listOf("本地上传示例"), rows(R.id.rv_grid).map { txt(it, R.id.tv_photo_caption) })
        // Each tap on a photo flips its liked flag; a liked photo's caption gets a ♥ prefix.
        tap(rows(R.id.rv_grid)[0])
        assertEquals("♥ 本地上传示例", txt(rows(R.id.rv_grid)[0], R.id.tv_photo_caption))
        assertTrue(FamilyStore.albumPhotos(FamilyStore.currentMonth())[0].liked)
        tap(rows(R.id.rv_grid)[0])
        assertFalse(FamilyStore.albumPhotos(FamilyStore.currentMonth())[0].liked)
        tap(R.id.btn_album_memory_book)
        started(MemoryBookStudioActivity::class.java)
    }

    @Test
    fun expensesListTotalAddWithPreviewAndSettle() {
        open()
        // The second member is a copy of the first with a new id and name, giving two members to
        // split between.
        FamilyStore.addMember(FamilyStore.members()[0].copy(id = "m2", name = "阿杰"))
        entry(R.string.fy_expense_entry)
        assertEquals("本月 ¥0.00 · 人均 ¥0.00", txt(R.id.tv_total))
        tap(R.id.btn_add_share)
        val d = sheet("expense_share_sheet")
        val amount = d.findViewById<EditText>(R.id.et_amount)
        // Text that is not a number saves no share.
        amount.setText("abc")
        tap(d.findViewById(R.id.btn_save_share))
        assertTrue(FamilyStore.shares().isEmpty())
        // Each field is focused before its text is set, as a user would type it.
        amount.requestFocus()
        amount.setText("8.7")
        d.findViewById<EditText>(R.id.et_purpose).apply { requestFocus(); setText("猫粮") }
        // 8.7 split between 2 members gives 4.35 each in the live preview.
        assertEquals("2 人分摊：¥4.35 · ¥4.35", txt(d.window!!.decorView, R.id.tv_split_preview))
        tap(d.findViewById(R.id.btn_save_share))
        assertEquals("本月 ¥8.70 · 人均 ¥4.35", txt(R.id.tv_total))
        val row = rows(R.id.rv_shares).single()
        // The title shows the amount as entered, 8.7, while the total above is shown as 8.70.
        assertEquals("猫粮 ¥8.7", txt(row, R.id.tv_share_title))
        assertEquals("每人约 ¥4.35", txt(row, R.id.tv_share_meta))
        // Settling marks the share settled and fades its row to alpha 0.5.
        tap(row.findViewById(R.id.btn_settle))
        assertTrue(FamilyStore.shares().single().settled)
        assertEquals(0.5f, rows(R.id.rv_shares).single().alpha)
    }

    @Test
    fun splitTruncatesToCentsByWeight() {
        val ids = listOf("a", "b", "c")
        // 100/3 = 33.333… is cut to 33.33 for each share, and the 0.01 left over is not handed
        // out.
        assertEquals(listOf(33.33, 33.33, 33.33), FamilyStore.splitPreview(100.0, ids, emptyMap()).values.toList())
        // In double, 0.3/3 is just under 0.1, yet each share must come out as 0.1, not 0.09.
        assertEquals(listOf(0.1, 0.1, 0.1), FamilyStore.splitPreview(0.3, ids, emptyMap()).values.toList())
        assertEquals(listOf(4.35, 4.35), FamilyStore.splitPreview(8.7, ids.take(2), emptyMap()).values.toList())
        // Weight 2 for a, with b and c at the default weight 1, gives a total weight of 4: 100·2/4
        // = 50 and 100·1/4 = 25 each.
        assertEquals(listOf(50.0, 25.0, 25.0), FamilyStore.splitPreview(100.0, ids, mapOf("a" to 2f)).values.toList())
        // With no member ids the split is empty.
        assertTrue(FamilyStore.splitPreview(100.0, emptyList(), emptyMap()).isEmpty())
    }

    @Test
    fun profileEntrySavesPetNameShowsSummaryAndKeepsRows() {
        // A record is added before the tab opens so the profile summary has something to count.
        PetMemoStore.addRecord("散步")
        open()
        entry(R.string.profile_title)
        assertEquals(str(R.string.profile_pet_summary, 1, 1), txt(R.id.tv_pet_summary))
        val name = a.findViewById<EditText>(R.id.et_pet_name)
        name.setText(" ")
        tap(R.id.btn_save_pet_name)
        assertEquals(str(R.string.profile_pet_name_empty), toast())
        // The name is saved trimmed, and a name of only spaces is refused with a toast.
        name.setText(" 团子 ")
        tap(R.id.btn_save_pet_name)
        assertEquals(str(R.string.profile_pet_name_saved), toast())
        assertEquals("团子", PetMemoStore.petName)
        // The rows on the profile page still open the privacy page, the feedback sheet and the
        // login screen.
        tap(R.id.ll_privacy_row)
        assertWeb(a, AppConfig.PRIVACY_POLICY_URL, R.string.privacy_policy_title)
        tap(R.id.ll_feedback_row)
        assertTrue(sheet("feedback_sheet").isShowing)
        tap(R.id.btn_account_action)
        started(LoginActivity::class.java)
    }
}
