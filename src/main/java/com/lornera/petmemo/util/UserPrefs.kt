/*
 * Property-style access to three login fields in the shared store. A user counts as logged in only
 * while the token is non-empty, and clear removes all three keys.
 */
package com.lornera.petmemo.util

/**
 * 登录态：token、昵称与手机号，保存在 [MMKVStore]。
 */
object UserPrefs {
    private const val KEY_ACCESS_TOKEN = "user_access_token"
    private const val KEY_NICKNAME = "user_nickname"
    private const val KEY_PHONE = "user_phone"

    /**
     * Null is stored as an empty string and read back as null, so setting null logs the user out.
     */
    var accessToken: String?
        get() = MMKVStore.getString(KEY_ACCESS_TOKEN).ifEmpty { null }
        set(value) = MMKVStore.putString(KEY_ACCESS_TOKEN, value.orEmpty())

    var nickname: String
        get() = MMKVStore.getString(KEY_NICKNAME)
        set(value) = MMKVStore.putString(KEY_NICKNAME, value)

    var userPhone: String
        get() = MMKVStore.getString(KEY_PHONE)
        set(value) = MMKVStore.putString(KEY_PHONE, value)

    fun isLoggedIn(): Boolean = !accessToken.isNullOrEmpty()

    /** 13812345678 -> 138****5678；不足 7 位原样返回。 */
    fun maskPhone(phone: String): String =
        if (phone.length < 7) phone else phone.take(3) + "****" + phone.takeLast(4)

    fun clear() {
        MMKVStore.remove(KEY_ACCESS_TOKEN)
        MMKVStore.remove(KEY_NICKNAME)
        MMKVStore.remove(KEY_PHONE)
    }
}
