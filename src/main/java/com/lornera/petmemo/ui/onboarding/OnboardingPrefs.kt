/*
 * Persists one boolean flag in the shared store; it reads false until markCompleted writes true.
 */
package com.lornera.petmemo.ui.onboarding

import com.lornera.petmemo.util.MMKVStore

/** 首次引导是否已走完。 */
object OnboardingPrefs {
    private const val KEY_COMPLETED = "onboarding_completed"

    fun isCompleted(): Boolean = MMKVStore.getBoolean(KEY_COMPLETED, false)

    fun markCompleted() {
        MMKVStore.putBoolean(KEY_COMPLETED, true)
    }
}
