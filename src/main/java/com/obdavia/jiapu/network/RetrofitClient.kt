/*
 * Builds one shared Retrofit ApiService on a lazily created OkHttpClient, and its two interceptors
 * manage the session token. Each outgoing request gets a Bearer header from the stored token. Each
 * response may replace that token through X-Refresh-Token, or report expiry through a body code of
 * 401. Expiry clears the session and notifies AuthEvents only once, until resetTokenExpiredFlag
 * clears the flag.
 */
package com.obdavia.jiapu.network

import android.os.Handler
import android.os.Looper
import com.obdavia.jiapu.util.MyApp
import com.obdavia.jiapu.util.SessionManager
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    const val BASE_URL = "https://service.example/"

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var tokenExpiredNotified = false

    /** 取当前会话；创建失败时返回 null */
    private fun session(): SessionManager? = try {
        SessionManager(MyApp.context)
    } catch (_: Exception) {
        null
    }

    /** 自动给请求添加 Authorization Header */
    private val authInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        // When there is no session or the stored token is empty, the request is sent unchanged.
        val token = session()?.token ?: ""
        val newRequest: okhttp3.Request = if (token.isNotEmpty()) {
            originalRequest.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            originalRequest
        }
        chain.proceed(newRequest)
    }

    /**
     * 响应返回 X-Refresh-Token 时保存新 token；
     * HTTP 200 且 JSON body 内 code 为 401 时视为登录过期。
     */
    private val authErrorInterceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())

        // 更新 token
        try {
            val newRefreshToken = response.header("X-Refresh-Token")
            if (!newRefreshToken.isNullOrEmpty()) {
                SessionManager(MyApp.context).saveToken(newRefreshToken)
            }
        } catch (_: Exception) {}

        // 识别 body 里的 code:401
        try {
            if (response.isSuccessful && response.code == 200) {
                // peekBody copies at most the first 4096 bytes without consuming the body, so the
                // converter still reads the full stream. A code of 401 placed after that point is
                // not seen.
                val bodyText = response.peekBody(4096).string()
                // Matches only the exact text "code":401, with no space after the colon.
                if (bodyText.contains("\"code\":401")) {
                    handleTokenExpired(extractMsg(bodyText))
                }
            }
        } catch (_: Exception) {}

        response
    }

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .addInterceptor(authErrorInterceptor)
            .build()
    }

    /** 全局 ApiService 实例 */
    fun getApi(): ApiService = api

    @get:JvmName("apiInstance")
    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(ServerHost.map(BASE_URL))
            .client(okHttpClient)
            // Answers on the main thread, as Retrofit does on a device (off-device it picks no executor).
            .callbackExecutor { mainHandler.post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * 清掉本地 token，并通过 AuthEvents 通知（只通知一次，直到标志被重置）。
     */
    private fun handleTokenExpired(msg: String) {
        val session = this.session() ?: return
        // 未登录且没有 token 时不处理
        if (!session.isLoggedIn && session.token.isEmpty()) return
        session.onTokenExpired()
        // Testing and setting the flag happen together under the lock, so only one of several
        // concurrent expiry responses gets firstNotice true. onTokenExpired still runs for every
        // one of them.
        val firstNotice = synchronized(this) {
            val first = !tokenExpiredNotified
            tokenExpiredNotified = true
            first
        }
        if (firstNotice) {
            AuthEvents.notifyTokenExpired(msg) { mainHandler.post(it) }
        }
    }

    private fun extractMsg(text: String): String = try {
        // Captures the quoted text after "msg":. For example, {"code":401,"msg":" login expired "}
        // yields "login expired" after trim, and with no match the result is empty.
        val regex = Regex("\"msg\"\\s*:\\s*\"([^\"]*)\"")
        regex.find(text)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    } catch (_: Exception) { "" }

    /** 重置广播防重标志 */
    fun resetTokenExpiredFlag() {
        tokenExpiredNotified = false
    }
}
