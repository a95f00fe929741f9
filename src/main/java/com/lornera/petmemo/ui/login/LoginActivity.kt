/*
 * Phone-and-code login screen. The send-code button checks only the phone format, toasts and
 * starts a 60-second countdown with the button disabled. The login button checks the phone, then a
 * non-empty code, then the privacy box, and toasts the first failure. On success it writes a
 * random token, the phone and a nickname into UserPrefs and finishes. The countdown is kept in a
 * field so onDestroy can cancel it.
 */
package com.lornera.petmemo.ui.login

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lornera.petmemo.R
import com.lornera.petmemo.util.SystemBars
import com.lornera.petmemo.util.UserPrefs
import java.util.UUID

/**
 * 手机号 + 验证码登录。
 *
 * 代码中没有登录服务：登录是本地替身（README 有说明），校验通过后即在本机写入登录态。
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Holds the running send-code timer; onDestroy cancels it so ticks stop touching the button
     * once the screen is gone.
     */
    private var countdown: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_login)
        SystemBars.applySystemBarInsets(findViewById(android.R.id.content), top = true, bottom = true)

        val phoneInput = findViewById<EditText>(R.id.et_phone)
        val codeInput = findViewById<EditText>(R.id.et_code)
        val sendCode = findViewById<TextView>(R.id.btn_send_code)
        val privacy = findViewById<CheckBox>(R.id.cb_privacy)

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        sendCode.setOnClickListener {
            if (!isValidPhone(phoneInput.text.toString())) {
                toast(getString(R.string.login_phone_hint))
                return@setOnClickListener
            }
            toast(getString(R.string.login_code_sent))
            startCountdown(sendCode)
        }

        findViewById<View>(R.id.btn_login).setOnClickListener {
            val phone = phoneInput.text.toString().trim()
            val code = codeInput.text.toString().trim()
            when {
                !isValidPhone(phone) -> toast(getString(R.string.login_phone_hint))
                code.isEmpty() -> toast(getString(R.string.login_code_hint))
                !privacy.isChecked -> toast(getString(R.string.login_privacy_required))
                else -> {
                    // Any non-empty token makes UserPrefs.isLoggedIn true, and the UUID gives each
                    // login a distinct value.
                    UserPrefs.accessToken = "local-" + UUID.randomUUID().toString()
                    UserPrefs.userPhone = phone
                    // Uses the last four digits, e.g. 13812345678 gives 用户5678.
                    UserPrefs.nickname = "用户" + phone.takeLast(4)
                    toast(getString(R.string.login_success_toast))
                    finish()
                }
            }
        }
    }

    private fun startCountdown(button: TextView) {
        // Stays disabled until onFinish, which also restores the send-code label, so a second
        // countdown can't start in the meantime.
        button.isEnabled = false
        countdown = object : CountDownTimer(COUNTDOWN_SECONDS * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds the remaining time up: the first tick at about 59,990 ms shows 60, and
                // 400 ms left still shows 1.
                button.text = getString(R.string.login_countdown, ((millisUntilFinished + 999) / 1000).toInt())
            }

            override fun onFinish() {
                button.isEnabled = true
                button.setText(R.string.login_send_code)
            }
        }.start()
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        countdown?.cancel()
        super.onDestroy()
    }

    companion object {
        private const val COUNTDOWN_SECONDS = 60

        /** 11 位、以 1 开头的手机号。 */
        fun isValidPhone(phone: String): Boolean = phone.trim().matches(Regex("1\\d{10}"))
    }
}
