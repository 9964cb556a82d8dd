package com.fenrerex.displaywebview

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Verifies the hall admin's WEB credentials against the FenreRex server
 * (POST /api/auth/login) and requires their role to be "admin". On success the
 * server returns a token — only checked to be present, never stored. Runs off
 * the main thread and reports back on the UI thread.
 */
object AdminAuth {

    private const val CONNECT_TIMEOUT_MS = 4000
    private const val READ_TIMEOUT_MS = 4000

    sealed class Result {
        object Ok : Result()
        object BadCredentials : Result()
        object NotAdmin : Result()
        object RateLimited : Result()
        object Unreachable : Result()
    }

    /** POST the web credentials to [serverUrl] and deliver the [Result] on the main thread. */
    fun loginOnServer(
        serverUrl: String?,
        username: String,
        password: String,
        onResult: (Result) -> Unit
    ) {
        val main = Handler(Looper.getMainLooper())
        if (serverUrl.isNullOrBlank()) {
            main.post { onResult(Result.Unreachable) }
            return
        }
        Thread {
            val result = try {
                request(serverUrl, username, password)
            } catch (e: Exception) {
                Result.Unreachable
            }
            main.post { onResult(result) }
        }.start()
    }

    private fun request(serverUrl: String, username: String, password: String): Result {
        val url = URL(serverUrl.trimEnd('/') + "/api/auth/login")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            val body = JSONObject()
                .put("username", username)
                .put("password", password)
                .toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            if (code == 429) return Result.RateLimited
            if (code != HttpURLConnection.HTTP_OK) return Result.BadCredentials

            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val data = JSONObject(text).optJSONObject("data") ?: return Result.BadCredentials
            val token = data.optString("token")
            if (token.isBlank()) return Result.BadCredentials
            val role = data.optJSONObject("user")?.optString("role")
            return if (role == "admin") Result.Ok else Result.NotAdmin
        } finally {
            conn.disconnect()
        }
    }
}
