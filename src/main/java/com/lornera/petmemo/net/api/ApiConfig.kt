package com.lornera.petmemo.net.api

/**
 * 网络配置集中管理。
 * BASE_URL / 超时时长 / 业务码常量等统一在此维护，Repository 与 UI 禁止硬编码。
 */
object ApiConfig {

    // ===== 环境 =====
    const val DEBUG_BASE_URL: String = "https://app.backend.example/api/"
    /**
     * currentBaseUrl chooses between these two. NetworkManager.init defaults to BASE_URL instead,
     * so changing these alone does not move its default root.
     */
    const val RELEASE_BASE_URL: String = "https://app.backend.example/api/" // 生产

    // ===== 主网关 =====
    const val BASE_URL: String = "https://app.backend.example/api/"

    /**
     * 宠物接口根地址（[BASE_URL] 下的 child/v1 模块）。
     */
    const val PET_BASE_URL: String = "https://app.backend.example/api/child/v1/"

    /**
     * 猫兔日记（喵见心事）业务接口：独立 Retrofit 实例的根地址。
     */
    const val BUSINESS_BASE_URL: String = "https://app.backend.example/api/petmemo/v1/"

    // ===== 超时（秒）=====
    const val CONNECT_TIMEOUT_SECONDS: Long = 10L
    /**
     * The read and write limits apply to each socket read or write, not to the whole body.
     */
    const val READ_TIMEOUT_SECONDS: Long = 15L
    const val WRITE_TIMEOUT_SECONDS: Long = 15L
    /**
     * Caps the whole call, including connect, redirects and body, so a slow transfer that never
     * trips a per-read limit still ends at 30 seconds.
     */
    const val CALL_TIMEOUT_SECONDS: Long = 30L

    // ===== 通用请求头 =====
    /** 客户端标识：含包名、应用名与平台 */
    const val USER_AGENT_DEFAULT: String = "PetMemo/1.0 (com.example.diaryapp; Android)"
    const val HEADER_USER_AGENT: String = "User-Agent"
    const val HEADER_AUTHORIZATION: String = "Authorization"

    // ===== 鉴权（Bearer Token）=====
    /** Bearer 前缀：`Authorization: Bearer <token>` */
    const val BEARER_PREFIX: String = "Bearer "

    // ===== HTTP 状态码 =====
    /** HTTP 标准成功码 200（用于 `response.code() == CODE_HTTP_OK` 等场景） */
    const val CODE_HTTP_OK: Int = 200

    // ===== 业务码 0/1：用 isSuccessV2() 一次判定，禁止分别写 == 0 / == 1 =====
    /** 通用成功码 0 */
    const val CODE_SUCCESS: Int = 0

    /** 通用成功码 1 */
    const val CODE_SUCCESS_V2: Int = 1

    /**
     * 按是否 Debug 返回对应环境的根地址。
     */
    fun currentBaseUrl(isDebug: Boolean): String = if (isDebug) DEBUG_BASE_URL else RELEASE_BASE_URL

    /**
     * 通用成功码判定：[CODE_SUCCESS] / [CODE_SUCCESS_V2] / [CODE_HTTP_OK] 任一命中即视为成功；
     * 入参为 null 时视为失败。
     *
     * @param code 业务码（可空）
     * @return true=成功；false=失败
     */
    fun isSuccessV2(code: Int?): Boolean =
        code == CODE_SUCCESS || code == CODE_SUCCESS_V2 || code == CODE_HTTP_OK

    /**
     * 严格成功判定：仅 code == [CODE_SUCCESS_V2]（1）才算成功。
     */
    fun isSuccessV2Strict(code: Int?): Boolean = code == CODE_SUCCESS_V2

    /**
     * HTTP Header 合法化：仅保留可见 ASCII 字符与空格（32..126），其余字符 → '_'。
     */
    fun sanitizeHeaderValue(value: String): String =
        value.map { ch -> if (ch in ' '..'~') ch else '_' }.joinToString("")
}
