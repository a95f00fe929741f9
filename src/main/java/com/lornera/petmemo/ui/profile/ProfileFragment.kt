/*
 * This is the profile tab screen. It shows the login state, an editable pet name with a record
 * summary, and rows that open the agreement and privacy pages or the feedback dialog. All
 * displayed data is read from UserPrefs and PetMemoStore in refresh. refresh runs on every
 * onResume and again after a name save or a logout. So changes made elsewhere, such as signing in
 * through LoginActivity, show up when the user returns to this screen.
 */
package com.lornera.petmemo.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.lornera.petmemo.R
import com.lornera.petmemo.config.AppConfig
import com.lornera.petmemo.ui.feedback.FeedbackDialog
import com.lornera.petmemo.ui.login.LoginActivity
import com.lornera.petmemo.ui.webview.WebViewActivity
import com.lornera.petmemo.ui.widget.FyConfirmDialog
import com.lornera.petmemo.ui.widget.TabDecor
import com.lornera.petmemo.util.PetMemoStore
import com.lornera.petmemo.util.UserPrefs

class ProfileFragment : Fragment() {

    /**
     * These are assigned in onViewCreated and read by refresh, and onResume always follows
     * onViewCreated, so they are set before first use.
     */
    private lateinit var accountTitle: TextView
    private lateinit var accountSubtitle: TextView
    private lateinit var accountAction: TextView
    private lateinit var petNameInput: EditText
    private lateinit var petSummary: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TabDecor.bind(
            view,
            R.drawable.img_bg_profile,
            R.drawable.img_tab_promo_mine,
            R.string.tab_promo_mine_title,
            R.string.tab_promo_mine_subtitle,
        )

        accountTitle = view.findViewById(R.id.tv_account_title)
        accountSubtitle = view.findViewById(R.id.tv_account_subtitle)
        accountAction = view.findViewById(R.id.btn_account_action)
        petNameInput = view.findViewById(R.id.et_pet_name)
        petSummary = view.findViewById(R.id.tv_pet_summary)

        accountAction.setOnClickListener {
            // The branch is chosen from UserPrefs at click time, not from the button label.
            if (UserPrefs.isLoggedIn()) confirmLogout() else openLogin()
        }

        view.findViewById<View>(R.id.btn_save_pet_name).setOnClickListener {
            savePetName()
        }

        view.findViewById<View>(R.id.ll_user_agreement_row).setOnClickListener {
            WebViewActivity.start(
                requireContext(),
                AppConfig.USER_AGREEMENT_URL,
                getString(R.string.user_agreement_title),
            )
        }
        view.findViewById<View>(R.id.ll_privacy_row).setOnClickListener {
            WebViewActivity.start(
                requireContext(),
                AppConfig.PRIVACY_POLICY_URL,
                getString(R.string.privacy_policy_title),
            )
        }
        view.findViewById<View>(R.id.ll_feedback_row).setOnClickListener {
            FeedbackDialog.show(parentFragmentManager)
        }

        // The format resource receives the two literals in this order as its arguments.
        view.findViewById<TextView>(R.id.tv_profile_about).text = getString(
            R.string.profile_about_line,
            "示例网络科技有限公司",
            "宠跃宠物日常本",
        )
    }

    override fun onResume() {
        super.onResume()
        // openLogin does not wait for a result, so a login finished in LoginActivity only appears
        // here through this resume refresh.
        refresh()
    }

    private fun refresh() {
        val loggedIn = UserPrefs.isLoggedIn()
        accountTitle.text = if (loggedIn) {
            // A logged-in user with a blank nickname gets the generic user-info label instead.
            UserPrefs.nickname.ifBlank { getString(R.string.profile_user_info) }
        } else {
            getString(R.string.profile_account_title)
        }
        accountSubtitle.text = if (loggedIn) {
            UserPrefs.maskPhone(UserPrefs.userPhone)
        } else {
            getString(R.string.profile_not_logged_in)
        }
        accountAction.text = if (loggedIn) {
            getString(R.string.profile_logout)
        } else {
            getString(R.string.profile_login_now)
        }

        // This overwrites any unsaved text in the field every time refresh runs, including on each
        // resume.
        petNameInput.setText(PetMemoStore.petName)
        val total = PetMemoStore.records.size
        val days = PetMemoStore.continuousDays
        // The count and the day streak fill the format in that order; for example, 12 records over
        // 3 days gives the arguments 12 and 3.
        petSummary.text = getString(R.string.profile_pet_summary, total, days)
    }

    private fun savePetName() {
        val input = petNameInput.text?.toString().orEmpty()
        // A false result means the store rejected the input. The method returns without calling
        // refresh, so the typed text stays in the field.
        if (!PetMemoStore.savePetName(input)) {
            Toast.makeText(requireContext(), R.string.profile_pet_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(requireContext(), R.string.profile_pet_name_saved, Toast.LENGTH_SHORT).show()
        // refresh reloads the field from the store, so it shows the stored name rather than the
        // raw input.
        refresh()
    }

    private fun openLogin() {
        startActivity(Intent(requireContext(), LoginActivity::class.java))
    }

    private fun confirmLogout() {
        // The dialog goes through childFragmentManager, unlike the feedback dialog, which uses
        // parentFragmentManager. On confirm, UserPrefs is cleared first, so the refresh that
        // follows renders the logged-out labels.
        FyConfirmDialog.show(
            fm = childFragmentManager,
            title = getString(R.string.profile_logout_confirm_title),
            message = getString(R.string.profile_logout_confirm_message),
            onConfirm = {
                UserPrefs.clear()
                Toast.makeText(requireContext(), R.string.profile_logout_done, Toast.LENGTH_SHORT).show()
                refresh()
            },
        )
    }
}
