/*
 * Builds a Gson, one OkHttp client and two Retrofit instances over that same client: one rooted at
 * the baseUrl given to init, the other fixed to ApiConfig.BUSINESS_BASE_URL. init must run first,
 * because createService, createBusinessService and gson() each fail through check with
 * IllegalStateException until the initialized flag is true. init holds the object's lock and sets
 * the flag only after every lateinit field is assigned. Later init calls return without rebuilding
 * anything until resetForTest clears the flag.
 */
package com.lornera.petmemo.net.http

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lornera.petmemo.net.api.ApiConfig
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 网络入口：
 *  - 在 Application.onCreate 调用 [init]，构造 Retrofit + OkHttp + Gson 实例。
 *  - Repository / ViewModel 通过 [createService] 拿 Service 实例。
 *
 * 拦截器装配顺序（全局单份实例）：
 *  1. [HttpLogger]                —— 仅在 enableLog 时启用
 *  2. [CommonHeaderInterceptor]   —— UA + Token
 */
object NetworkManager {

    /**
     * Volatile so that the unsynchronized accessors see the value written inside the synchronized
     * init; it turns true only after all four lateinit fields are assigned.
     */
    @Volatile
    private var initialized: Boolean = false

    private lateinit var gson: Gson
    private lateinit var retrofit: Retrofit
    /** 猫兔日记独立根地址 Retrofit */
    private lateinit var businessRetrofit: Retrofit
    private lateinit var okHttpClient: OkHttpClient

    /**
     * 初始化网络底层（必须在 Application.onCreate 中调用）。
     *
     * @param context        应用上下文（当前未使用）
     * @param baseUrl        请求根地址，默认 [ApiConfig.BASE_URL]
     * @param enableLog      是否注入 [HttpLogger]
     */
    @Synchronized
    fun init(
        context: Context,
        baseUrl: String = ApiConfig.BASE_URL,
        enableLog: Boolean = true
    ) {
        // Makes repeated calls no-ops, so a second init with a different baseUrl or enableLog is
        // silently ignored until resetForTest runs.
        if (initialized) return

        // setLenient() 容错非标准 JSON
        gson = GsonBuilder()
            .setLenient()
            .create()

        // The list order becomes the order passed to addInterceptor: with enableLog true the
        // logger comes first and the header interceptor second; with false, only the header
        // interceptor is installed.
        val interceptors: MutableList<Interceptor> = mutableListOf()
        if (enableLog) {
            interceptors.add(HttpLogger())
        }
        interceptors.add(CommonHeaderInterceptor())

        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        // 注入顺序即为执行顺序：Log -> Header
        interceptors.forEach { builder.addInterceptor(it) }

        // Both Retrofit instances share this single client, so the timeouts and interceptors apply
        // identically to both roots.
        okHttpClient = builder.build()

        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // Ignores the baseUrl argument; this root is always the business constant.
        businessRetrofit = Retrofit.Builder()
            .baseUrl(ApiConfig.BUSINESS_BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // Assigned last so that no reader can pass a check while a lateinit field is still unset.
        initialized = true
    }

    /**
     * 创建 Service 实例。
     */
    fun <T> createService(serviceClass: Class<T>): T {
        // Guards against a lateinit access, which would otherwise throw
        // UninitializedPropertyAccessException with a less useful message.
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return retrofit.create(serviceClass)
    }

    /**
     * 与 [createService] 等价的 reified 重载，便于调用方省略 Class 参数
     */
    inline fun <reified T> createService(): T = createService(T::class.java)

    /**
     * 猫兔日记：对接 [ApiConfig.BUSINESS_BASE_URL]，与基准根地址接口分开路由。
     */
    fun <T> createBusinessService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return businessRetrofit.create(serviceClass)
    }

    /**
     * Reified shortcut that resolves T's Class and routes to the business instance.
     */
    inline fun <reified T> createBusinessService(): T = createBusinessService(T::class.java)

    @Synchronized
    fun resetForTest() {
        // Only clears the flag; the old client and Retrofit objects stay in place until the next
        // init overwrites them.
        initialized = false
    }

    /**
     * 暴露 Gson（需要手动解析 JSON 时复用）
     */
    fun gson(): Gson {
        // Returns the same lenient instance that both converters use, so manual parsing matches
        // Retrofit's behaviour.
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }
}
