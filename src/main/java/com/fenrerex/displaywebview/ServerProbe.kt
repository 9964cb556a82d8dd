package com.fenrerex.displaywebview

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks that a URL points to a FenreRex Display server.
 *
 * It asks GET <serverUrl>/api/config: a 200 response gives Ok,
 * any other HTTP code gives NotFenreRex, and an exception (network,
 * timeout, invalid URL) gives Unreachable. The result is always
 * delivered on the main thread.
 */
internal object ServerProbe {

    sealed class Result {
        object Ok : Result()
        data class NotFenreRex(val httpCode: Int) : Result()
        data class Unreachable(val reason: String) : Result()
    }

    private const val TIMEOUT_MS = 4000

    fun check(serverUrl: String, onResult: (Result) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        // Android forbids network calls on the main thread, so the request runs on a short-lived
        // background thread.
        Thread {
            val result = try {
                val conn = URL("${serverUrl.trimEnd('/')}/api/config")
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                try {
                    val code = conn.responseCode
                    if (code == HttpURLConnection.HTTP_OK) Result.Ok else Result.NotFenreRex(code)
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Only the exception class name is kept; its message is dropped.
                Result.Unreachable(e.javaClass.simpleName)
            }
            // Posting to the main looper lets callers update views directly in onResult.
            main.post { onResult(result) }
        }.start()
    }
}
