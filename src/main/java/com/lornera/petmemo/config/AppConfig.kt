/*
 * Holds compile-time constants for the app: its display name, the splash countdown length, package
 * and publisher details, and the user agreement and privacy policy URLs.
 */
package com.lornera.petmemo.config

/**
 * 应用静态配置：集中管理公司信息、法律协议链接等。
 */
object AppConfig {
    // ==================== App 基础信息 ====================
    const val APP_NAME = "宠跃宠物日常本"                        // 应用名称
    const val SPLASH_COUNTDOWN_SECONDS = 3              // 启动页倒计时（秒）

    // ==================== 公司 / 法律 ====================
    const val PACKAGE_NAME = "com.chongyue.chongwupetlogbook" // 包名
    const val PUBLISHER = "示例发行方"                    // 发行方
    const val ICP_NUMBER = ""                           // 备案号
    const val CONTACT_EMAIL = ""                        // 联系邮箱

    // ==================== 协议链接 ====================
    const val USER_AGREEMENT_URL = "https://petlog.example/agreement/user"          // 用户协议地址
    /**
     * Being const, these URLs are inlined at compile time into every caller.
     */
    const val PRIVACY_POLICY_URL = "https://petlog.example/agreement/privacy"          // 隐私政策地址
}
