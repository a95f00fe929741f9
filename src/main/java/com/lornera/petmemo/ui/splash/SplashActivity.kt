/*
 * Splash screen whose skip label counts down to navigation. If onboarding is completed, the
 * countdown starts at once. Otherwise the privacy dialog comes first: agreeing starts the
 * countdown and disagreeing finishes the activity. goNext opens MainActivity, adds
 * OnboardingActivity on top while onboarding is incomplete, and finishes the splash.
 */
package com.lornera.petmemo.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lornera.petmemo.R
import com.lornera.petmemo.config.AppConfig
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.onboarding.OnboardingActivity
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.ui.privacy.PrivacyGuideDialog
import com.lornera.petmemo.util.SystemBars

/**
 * 启动页：倒计时跳过胶囊；首次启动先弹隐私授权，同意后进入首页并叠加引导页。
 */
class SplashActivity : AppCompatActivity() {

    private var timer: CountDownTimer? = null
    /**
     * Set on the first goNext, so a skip tap and the timer's onFinish can't both navigate.
     */
    private var leaving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this, lightStatusIcons = true)
        setContentView(R.layout.activity_splash)

        val skip = findViewById<TextView>(R.id.tv_skip)
        skip.setOnClickListener { goNext() }

        if (OnboardingPrefs.isCompleted()) {
            startCountdown(skip)
        } else {
            PrivacyGuideDialog.show(
                this,
                onAgreed = { startCountdown(skip) },
                onDisagreed = { finish() },
            )
        }
    }

    private fun startCountdown(skip: TextView) {
        skip.text = getString(R.string.splash_skip_with_seconds, AppConfig.SPLASH_COUNTDOWN_SECONDS)
        timer = object : CountDownTimer(AppConfig.SPLASH_COUNTDOWN_SECONDS * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up, so 2,300 ms left shows 3 rather than 2.
                val secondsLeft = ((millisUntilFinished + 999) / 1000).toInt()
                skip.text = getString(R.string.splash_skip_with_seconds, secondsLeft)
            }

            override fun onFinish() = goNext()
        }.start()
    }

    /** 倒计时结束或点跳过；授权弹窗未同意前跳过无效。 */
    private fun goNext() {
        if (leaving || timer == null) return
        leaving = true
        // Cancelling stops a later onFinish from reaching goNext after a manual skip.
        timer?.cancel()
        startActivity(Intent(this, MainActivity::class.java))
        // Started after MainActivity, so it opens on top of it.
        if (!OnboardingPrefs.isCompleted()) {
            OnboardingActivity.start(this)
        }
        finish()
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }
}
