/*
 * Checks the singleton HTTP client. Requests to a local MockWebServer carry the default
 * User-Agent, gain a Bearer header once a token is stored, and are logged under the HttpLogger
 * tag. Only the first init call takes effect, and creating a service before init fails.
 * resetForTest runs after each test so the singleton's state does not carry over.
 */
package com.lornera.petmemo.net

import com.lornera.petmemo.net.api.ApiConfig
import com.lornera.petmemo.net.http.NetworkManager
import com.lornera.petmemo.util.UserPrefs
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import retrofit2.Call
import retrofit2.http.GET
import java.net.InetAddress

/**
 * A minimal Retrofit interface with one relative GET path, used to read the built URLs and the
 * sent headers.
 */
interface PingApi {
    @GET("ping")
    fun ping(): Call<ResponseBody>
}

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @After
    fun reset() = NetworkManager.resetForTest()

    @Test
    fun requestsCarryUserAgentAndBearerTokenOnceLoggedIn() {
        val server = MockWebServer()
        // Port 0 lets the system pick a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        try {
            NetworkManager.resetForTest()
            NetworkManager.init(ctx, baseUrl = server.url("/").toString())
            val api = NetworkManager.createService(PingApi::class.java)
            // One response is queued for each of the two calls.
            repeat(2) { server.enqueue(MockResponse().setBody("pong")) }
            assertEquals("pong", api.ping().execute().body()!!.string())
            val out = server.takeRequest()
            assertEquals("/ping", out.path)
            assertEquals(ApiConfig.USER_AGENT_DEFAULT, out.getHeader("User-Agent"))
            assertNull(out.getHeader("Authorization"))
            // The token is set after the service is built, so it must be read on each request.
            UserPrefs.accessToken = "tok"
            assertEquals(200, api.ping().execute().code())
            assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
            val logs = ShadowLog.getLogsForTag("HttpLogger").map { it.msg }
            assertTrue(logs.any { it.startsWith("--> GET ${server.url("/ping")}") })
            assertTrue(logs.any { it.startsWith("<-- 200") })
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun initOnceSanitizeAndServiceRoots() {
        // Non-ASCII and control characters become underscores: the é and the trailing newline each
        // turn into _.
        assertEquals("Bearer ab_ x_", ApiConfig.sanitizeHeaderValue("Bearer abé x\n"))
        NetworkManager.resetForTest()
        val e = assertThrows(IllegalStateException::class.java) { NetworkManager.createService(PingApi::class.java) }
        assertEquals("NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化", e.message)
        NetworkManager.init(ctx, baseUrl = "http://first.example/")
        // The second init is ignored and the first base URL is kept.
        NetworkManager.init(ctx, baseUrl = "http://second.example/")
        assertEquals("http://first.example/ping", NetworkManager.createService(PingApi::class.java).ping().request().url.toString())
        // The business service ignores the base URL passed to init and uses the fixed business
        // root.
        assertEquals(ApiConfig.BUSINESS_BASE_URL + "ping", NetworkManager.createBusinessService(PingApi::class.java).ping().request().url.toString())
    }
}
