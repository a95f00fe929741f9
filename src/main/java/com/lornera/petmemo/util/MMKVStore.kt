/*
 * Wraps one private SharedPreferences file: init stores the handle, and each getter or setter
 * delegates to it, with a default for reads. Writes use apply, so memory updates at once and the
 * disk write follows asynchronously.
 */
package com.lornera.petmemo.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 设备本地键值存储，所有 Store 共用。
 *
 * 以 SharedPreferences 实现（MMKV 的原生库只为 Android 自身的 C 库构建，Robolectric 下无法加载）。
 * 必须先在 Application.onCreate 调用 [init]。
 */
object MMKVStore {
    private const val PREFS_NAME = "petmemo_store"

    /**
     * Reading or writing before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // The application context keeps the stored handle from pinning an Activity.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The elvis covers a stored null, so callers always get a non-null String.
     */
    fun getString(key: String, default: String = ""): String = prefs.getString(key, default) ?: default

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getInt(key: String, default: Int = 0): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
