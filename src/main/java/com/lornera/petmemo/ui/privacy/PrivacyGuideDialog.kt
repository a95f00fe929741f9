/*
 * Shows a consent dialog that cannot be cancelled, built from an inflated layout. Two text links
 * open the privacy policy and user agreement in the in-app WebView page while the dialog stays
 * open behind them. A checkbox switches the agree button on and off. Each of the two buttons
 * closes the dialog and then runs the callback the caller passed in.
 */
package com.lornera.petmemo.ui.privacy

import android.app.Activity
import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lornera.petmemo.R
import com.lornera.petmemo.config.AppConfig
import com.lornera.petmemo.ui.webview.WebViewActivity

/**
 * 隐私授权弹窗：展示用户协议与隐私政策入口，
 * 用户须明确选择「同意」或「不同意」。
 */
object PrivacyGuideDialog {

    fun show(
        activity: Activity,
        onAgreed: () -> Unit,
        onDisagreed: () -> Unit,
    ) {
        // The parent is null because the dialog gives the view its container later, through
        // setView.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_guide, null)

        // 打开协议：走内置 WebView 阅读页
        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(
                activity,
                AppConfig.PRIVACY_POLICY_URL,
                activity.getString(R.string.privacy_policy_title),
            )
        }
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(
                activity,
                AppConfig.USER_AGREEMENT_URL,
                activity.getString(R.string.user_agreement_title),
            )
        }

        // 「同意」按钮随勾选状态启用/禁用
        val cbAgree = view.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = view.findViewById<Button>(R.id.btn_agree)
        // This listener fires only when the box changes, so the button's state before the first
        // tick comes from the layout.
        cbAgree.setOnCheckedChangeListener { _, checked -> btnAgree.isEnabled = checked }

        // The dialog is built before the button listeners are attached because those listeners
        // need it in order to dismiss it.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            .setCancelable(false) // 不允许back键关闭
            .create()

        btnAgree.setOnClickListener {
            // Dismiss runs before the callback, so the callback runs with the dialog already
            // closing.
            dialog.dismiss()
            onAgreed()
        }
        view.findViewById<Button>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }
        dialog.show()
    }
}
