/*
 * Builds the "Mine" tab. It inflates a fixed layout, then inserts a family-members card and a
 * column of entry rows at child positions 2 and 3 of content_root. Each row and button is wired to
 * an activity, a fragment replacement, a dialog or a sheet. refresh() rereads UserPrefs,
 * DiaryPetStore and FamilyStore into the account header, the stats line and the member list. It
 * runs at the end of onViewCreated, on every onResume and after logout. Member data flows from
 * FamilyStore through refreshMembers and MemberAdapter.submit to Holder.bind, and the invite
 * sheet's callbacks call refreshMembers so that edits show up.
 */
package com.lornera.petmemo.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.config.AppConfig
import com.lornera.petmemo.data.FamilyMember
import com.lornera.petmemo.ui.bounty.BountyBoardActivity
import com.lornera.petmemo.ui.family.ExpenseShareFragment
import com.lornera.petmemo.ui.family.InviteMemberSheet
import com.lornera.petmemo.ui.family.PhotoAlbumFragment
import com.lornera.petmemo.ui.feedback.FeedbackDialog
import com.lornera.petmemo.ui.login.LoginActivity
import com.lornera.petmemo.ui.profile.ProfileFragment
import com.lornera.petmemo.ui.webview.WebViewActivity
import com.lornera.petmemo.ui.widget.FyConfirmDialog
import com.lornera.petmemo.ui.widget.TabDecor
import com.lornera.petmemo.util.DiaryPetStore
import com.lornera.petmemo.util.FamilyStore
import com.lornera.petmemo.util.UserPrefs

/**
 * 我的 Tab：
 * - 顶部推广卡
 * - 主体（家庭成员 + 跳转入口 + 账号 + 数据 + 法律 + 反馈 + 关于）
 */
class FamilyManageFragment : Fragment() {

    /**
     * These lateinit view fields are assigned only in onViewCreated. refresh and refreshMembers
     * read them, so calling either before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var accountTitle: TextView
    private lateinit var accountSubtitle: TextView
    private lateinit var accountAction: TextView
    private lateinit var statsView: TextView
    private lateinit var emptyTips: View
    private lateinit var memberList: RecyclerView
    private lateinit var entryHost: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_family_manage, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 顶部推广卡
        TabDecor.bind(
            view,
            R.drawable.fy_img_bg_photo,
            R.drawable.fy_img_tab_promo_family,
            R.string.tab_promo_mine_title,
            R.string.tab_promo_mine_subtitle
        )

        accountTitle = view.findViewById(R.id.tv_account_title)
        accountSubtitle = view.findViewById(R.id.tv_account_subtitle)
        accountAction = view.findViewById(R.id.btn_account_action)
        statsView = view.findViewById(R.id.tv_mine_stats)
        emptyTips = view.findViewById(R.id.ll_mine_empty_tips)

        val contentRoot = view.findViewById<LinearLayout>(R.id.content_root)

        // 动态创建家庭成员 RecyclerView（放入 view_family_members_card 内部的 ll_members_host）
        memberList = RecyclerView(requireContext()).apply {
            // Without a layout manager the RecyclerView lays out no rows.
            layoutManager = LinearLayoutManager(requireContext())
            // The adapter is created once here, and refreshMembers casts memberList.adapter back
            // to MemberAdapter, so swapping in another adapter type would make that cast fail.
            adapter = MemberAdapter()
        }
        entryHost = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
        }

        // 注入：members_card 插入 index 2，entry_host 紧随其后
        val membersCard = layoutInflater.inflate(R.layout.view_family_members_card, contentRoot, false)
        // 把 RecyclerView 塞进卡片内的 ll_members_host
        membersCard.findViewById<LinearLayout>(R.id.ll_members_host).addView(memberList)
        // Index 2 needs content_root to already hold at least two children, or addView throws
        // IndexOutOfBoundsException. Inserting the card at 2 and the host at 3 places entryHost
        // right below the card and pushes existing children from index 2 onward down by two.
        contentRoot.addView(membersCard, 2)
        contentRoot.addView(entryHost, 3)

        // 入口：悬赏 / 相册 / 记账 / 我的 - 通过代码 inflate item_family_entry
        addEntryRow(getString(R.string.fy_bounty_title)) {
            BountyBoardActivity.start(requireContext())
        }
        addEntryRow(getString(R.string.fy_album_entry)) {
            // The transaction replaces whatever sits in fragment_container of the parent manager,
            // and the back-stack entry lets Back restore this tab. Its view is then recreated, so
            // onViewCreated injects the card and rows again into a freshly inflated layout.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, PhotoAlbumFragment())
                .addToBackStack("photo_album")
                .commit()
        }
        addEntryRow(getString(R.string.fy_expense_entry)) {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ExpenseShareFragment())
                .addToBackStack("expense_share")
                .commit()
        }
        addEntryRow(getString(R.string.profile_title)) {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ProfileFragment())
                .addToBackStack("profile")
                .commit()
        }

        // 家庭成员 - 添加
        view.findViewById<View>(R.id.btn_mine_add_pet).setOnClickListener {
            // The callback redraws the member list once the sheet reports a change.
            InviteMemberSheet.show(parentFragmentManager) { refreshMembers() }
        }

        // 账号
        accountAction.setOnClickListener {
            // The same button either starts logout or opens login, depending on the current login
            // state; refresh keeps its label in step.
            if (UserPrefs.isLoggedIn()) confirmLogout() else openLogin()
        }

        // -------- 数据 --------
        // 填充示例家庭数据
        view.findViewById<View>(R.id.btn_clear_all_data).setOnClickListener {
            // seedSample returns a count n, which is formatted into the fy_seed_done toast. Only
            // the member list is redrawn here, so the stats line updates at the next refresh.
            val n = FamilyStore.seedSample()
            Toast.makeText(requireContext(), getString(R.string.fy_seed_done, n), Toast.LENGTH_SHORT).show()
            refreshMembers()
        }

        // -------- 法律 --------
        view.findViewById<View>(R.id.ll_user_agreement_row).setOnClickListener {
            // Both legal rows open WebViewActivity with a URL from AppConfig and a localized page
            // title.
            WebViewActivity.start(
                requireContext(),
                AppConfig.USER_AGREEMENT_URL,
                getString(R.string.user_agreement_title)
            )
        }
        view.findViewById<View>(R.id.ll_privacy_row).setOnClickListener {
            WebViewActivity.start(
                requireContext(),
                AppConfig.PRIVACY_POLICY_URL,
                getString(R.string.privacy_policy_title)
            )
        }

        // -------- 反馈 --------
        view.findViewById<View>(R.id.ll_feedback_row).setOnClickListener {
            FeedbackDialog.show(parentFragmentManager)
        }

        // -------- 关于 --------
        view.findViewById<TextView>(R.id.tv_profile_about)?.text = getString(
            R.string.profile_about_line,
            "示例工作室",
            "宠跃宠物日常本"
        )

        // onResume also calls refresh, so on first display the data is read twice.
        refresh()
    }

    /**
     * The row is inflated with entryHost as parent only to get layout params (attachToRoot false),
     * then added explicitly.
     */
    private fun addEntryRow(label: String, onClick: () -> Unit) {
        val row = layoutInflater.inflate(R.layout.item_family_entry, entryHost, false)
        row.findViewById<TextView>(R.id.tv_entry_label).text = label
        row.setOnClickListener { onClick() }
        entryHost.addView(row)
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here picks up changes made elsewhere, such as a login completed in
        // LoginActivity, when the user returns to this tab.
        refresh()
    }

    private fun refresh() {
        val logged = UserPrefs.isLoggedIn()
        // A logged-in user with a blank nickname falls back to the profile_user_info string.
        accountTitle.text = if (logged) UserPrefs.nickname.ifBlank { getString(R.string.profile_user_info) }
        else getString(R.string.profile_account_title)
        accountSubtitle.text = if (logged) UserPrefs.maskPhone(UserPrefs.userPhone)
        else getString(R.string.profile_not_logged_in)
        accountAction.text = if (logged) getString(R.string.profile_logout) else getString(R.string.profile_login_now)

        val petCount = DiaryPetStore.getPets().size
        val noteCount = DiaryPetStore.totalNoteCount()
        statsView.text = getString(R.string.mine_stats_fmt, petCount, noteCount)
        // The empty tips show only when both counts are zero; for example, 1 pet and 0 notes hides
        // them.
        emptyTips.visibility = if (petCount == 0 && noteCount == 0) View.VISIBLE else View.GONE

        refreshMembers()
    }

    fun refreshMembers() {
        // ensureDefaultMember runs before members() is read, on every refresh.
        FamilyStore.ensureDefaultMember()
        (memberList.adapter as MemberAdapter).submit(FamilyStore.members())
    }

    private fun openLogin() {
        startActivity(Intent(requireContext(), LoginActivity::class.java))
    }

    private fun confirmLogout() {
        FyConfirmDialog.show(
            parentFragmentManager,
            getString(R.string.profile_logout_confirm_title),
            getString(R.string.profile_logout_confirm_message),
            getString(R.string.common_confirm)
        ) {
            // Once UserPrefs is cleared, the refresh call below switches the header to the
            // logged-out texts and the login action.
            UserPrefs.clear()
            Toast.makeText(requireContext(), R.string.profile_logout_done, Toast.LENGTH_SHORT).show()
            refresh()
        }
    }

    /** 家庭成员适配器 */
    inner class MemberAdapter : RecyclerView.Adapter<MemberAdapter.Holder>() {
        /**
         * The list is replaced as a whole on each submit, and the reference passed in is kept as
         * given.
         */
        private var items: List<FamilyMember> = emptyList()
        /**
         * notifyDataSetChanged rebinds every visible row, with no item-level diffing.
         */
        fun submit(list: List<FamilyMember>) { items = list; notifyDataSetChanged() }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(layoutInflater.inflate(R.layout.item_family_member, parent, false))
        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])
        override fun getItemCount() = items.size

        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Views are looked up with findViewById on each bind. The avatar background is mutated
             * before tinting, so one row's colour doesn't spread to other rows that share the same
             * drawable state.
             */
            fun bind(m: FamilyMember) {
                itemView.findViewById<TextView>(R.id.tv_member_name).text = m.name
                itemView.findViewById<TextView>(R.id.tv_member_relation).text = m.relation
                itemView.findViewById<TextView>(R.id.tv_permission_badge).text = m.permission
                // 头像背景按成员颜色染色
                itemView.findViewById<View>(R.id.iv_member_avatar).background.mutate()
                    .setTint(resources.getColor(FamilyStore.colorResForToken(m.avatarColor), null))
                itemView.findViewById<View>(R.id.btn_edit_member).setOnClickListener {
                    // Passing m opens the sheet for this member, and its callback reloads the list
                    // from FamilyStore.
                    InviteMemberSheet.show(parentFragmentManager, m) { refreshMembers() }
                }
            }
        }
    }
}
