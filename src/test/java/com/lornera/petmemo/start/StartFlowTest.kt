/*
 * Checks SplashActivity's routing. A fresh install must show a consent dialog before anything
 * else. Agreeing starts a countdown that opens MainActivity and then OnboardingActivity. Once
 * onboarding is completed, later launches go straight to main.
 */
package com.lornera.petmemo.start

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.onboarding.OnboardingActivity
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.ui.splash.SplashActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    /**
     * Advances the main looper clock by ms and runs the tasks that fall due, which drives the
     * countdown.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * nextStartedActivity removes the intent it returns, so repeated calls read the started
     * activities one by one and return null when none is left.
     */
    private fun started(a: SplashActivity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test
    fun freshInstallAsksConsentAndDisagreeFinishes() {
        val a = splash()
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        val agree = d.findViewById<View>(R.id.btn_agree)
        val box = d.findViewById<CheckBox>(R.id.cb_agree)
        // Agree stays disabled until the box is checked, and unchecking disables it again.
        assertFalse(agree.isEnabled)
        box.performClick()
        assertTrue(agree.isEnabled)
        box.performClick()
        assertFalse(agree.isEnabled)
        // While consent is pending, neither skip nor a five-second wait starts any activity.
        a.findViewById<View>(R.id.tv_skip).performClick()
        idle(5000)
        assertNull(started(a))
        // Disagreeing finishes the splash, starts nothing and leaves onboarding not completed.
        d.findViewById<View>(R.id.btn_disagree).performClick()
        assertTrue(a.isFinishing)
        assertFalse(d.isShowing)
        assertNull(started(a))
        assertFalse(OnboardingPrefs.isCompleted())
    }

    @Test
    fun agreeCountsDownToMainThenOnboarding() {
        val a = splash()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        d.findViewById<View>(R.id.btn_agree).performClick()
        assertFalse(d.isShowing)
        val skip = a.findViewById<TextView>(R.id.tv_skip)
        // Right after agreeing, the countdown shows 3 seconds; 1.1 s later it shows 2.
        assertEquals("3s 跳过", skip.text.toString())
        idle(1100)
        assertEquals("2s 跳过", skip.text.toString())
        assertNull(started(a))
        // After 3.1 s in total, the countdown has run out and both activities have been started.
        idle(2000)
        // most recent first: onboarding was started over main
        assertEquals(OnboardingActivity::class.java.name, started(a))
        assertEquals(MainActivity::class.java.name, started(a))
        assertTrue(a.isFinishing)
    }

    @Test
    fun laterLaunchGoesToMainWithoutConsentOrOnboarding() {
        OnboardingPrefs.markCompleted()
        val a = splash()
        // Once onboarding is completed, no consent dialog is shown.
        assertNull(ShadowDialog.getLatestDialog())
        // Skip goes straight to MainActivity and starts nothing else.
        a.findViewById<View>(R.id.tv_skip).performClick()
        assertEquals(MainActivity::class.java.name, started(a))
        assertNull(started(a))
        assertTrue(a.isFinishing)
    }
}
