/*
 * OkHttp interceptor that logs each request at debug level, then either its failure or its
 * response with the elapsed time.
 */
package com.lornera.petmemo.net.http

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 打印每个请求与响应：方法、地址、请求头、状态码与耗时。
 */
class HttpLogger : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.d(TAG, "--> ${request.method} ${request.url}\n${request.headers}")
        val startNs = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            Log.d(TAG, "<-- HTTP FAILED: $e")
            // Rethrows after logging, so callers still see the original failure.
            throw e
        }
        // Integer division truncates: 1,999,999 ns becomes 1 ms.
        val tookMs = (System.nanoTime() - startNs) / 1_000_000
        Log.d(TAG, "<-- ${response.code} ${response.message} ${response.request.url} (${tookMs}ms)")
        return response
    }

    companion object {
        const val TAG = "HttpLogger"
    }
}
