package com.lornera.petmemo.net.http

import com.lornera.petmemo.net.api.ApiConfig
import com.lornera.petmemo.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 统一注入请求头：
 *  1. `User-Agent`：每次请求都带上客户端标识。
 *  2. `Authorization`（Bearer Token）：本地存在 token 时统一加前缀 "Bearer "。
 *     例如 token=abcd → header = "Authorization: Bearer abcd"。
 */
class CommonHeaderInterceptor : Interceptor {

    /**
     * 拼装请求头后继续链路
     *
     * @param chain OkHttp 拦截链
     * @return 服务端响应
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any existing value with that name, so a User-Agent set by the caller
        // is overwritten.
        val builder: Request.Builder = chain.request().newBuilder()
            .header(ApiConfig.HEADER_USER_AGENT, ApiConfig.sanitizeHeaderValue(ApiConfig.USER_AGENT_DEFAULT))

        // token 非空则追加 Bearer 前缀；空 token 跳过
        UserPrefs.accessToken?.takeIf { it.isNotEmpty() }?.let { token ->
            val raw = "${ApiConfig.BEARER_PREFIX}$token"
            // The prefix and the token are both sanitized: every char outside ' '..'~' becomes
            // '_', e.g. token "abé" is sent as "Bearer ab_".
            builder.header(ApiConfig.HEADER_AUTHORIZATION, ApiConfig.sanitizeHeaderValue(raw))
        }

        return chain.proceed(builder.build())
    }
}
