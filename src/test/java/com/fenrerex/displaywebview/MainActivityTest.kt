package com.fenrerex.displaywebview

import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val server = "http://display.test:3000"
    private val displayUrl = "$server/display"

    private fun start(address: String? = server): MainActivity {
        setInternet(true)
        if (address != null) AppConfig.saveServerUrl(RuntimeEnvironment.getApplication(), address)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)
    private fun MainActivity.client() = shadowOf(webView()).webViewClient

    private fun request(mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(displayUrl)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }

    @Suppress("DEPRECATION")
    private fun sslError(url: String) =
        SslError(SslError.SSL_UNTRUSTED, SslCertificate("display.test", "test", "2026-01-01", "2027-01-01"), url)

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun savedAddressLoadsDisplayFullScreenAndOverlayHidesWhenPageFinishes() {
        val activity = start()
        val webView = activity.webView()
        assertEquals(displayUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertFalse(webView.settings.supportZoom())
        assertTrue(webView.settings.userAgentString.endsWith(" FenreRexAndroid/1.1.0"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        activity.client().onPageStarted(webView, displayUrl, null)
        assertTrue(activity.shown(R.id.overlayLayout))
        assertTrue(activity.shown(R.id.progressBar))
        assertEquals("Loading the display…", activity.text(R.id.overlayTitle))
        assertEquals(displayUrl, activity.text(R.id.overlayUrl))

        activity.client().onPageFinished(webView, displayUrl)
        assertFalse(activity.shown(R.id.overlayLayout))
    }

    @Test
    fun mainFrameErrorShowsCauseAndCountdownThatRetries() {
        val activity = start()
        val webView = activity.webView()
        activity.client().onPageStarted(webView, displayUrl, null)
        activity.client().onReceivedError(webView, request(), error(WebViewClient.ERROR_CONNECT))
        activity.client().onPageFinished(webView, displayUrl)

        assertTrue(activity.shown(R.id.overlayLayout))
        assertEquals("The display server cannot be reached", activity.text(R.id.overlayTitle))
        assertEquals("The connection to the server failed.", activity.text(R.id.overlayDetail))
        assertEquals(displayUrl, activity.text(R.id.overlayUrl))
        assertEquals("Retrying in 5 seconds", activity.text(R.id.overlayCountdown))
        assertTrue(activity.shown(R.id.overlayRetryButton))
        assertTrue(activity.shown(R.id.overlaySettingsButton))

        webView.loadUrl("about:blank")
        idleFor(4)
        assertTrue(activity.shown(R.id.overlayCountdown))
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        idleFor(2)
        assertEquals(displayUrl, shadowOf(webView).lastLoadedUrl)
        assertFalse(activity.shown(R.id.overlayCountdown))

        webView.loadUrl("about:blank")
        activity.click(R.id.overlayRetryButton)
        assertEquals(displayUrl, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun httpErrorShowsItsCode() {
        val activity = start()
        val response = WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null)
        activity.client().onReceivedHttpError(activity.webView(), request(), response)
        assertEquals("The display server answered with an error", activity.text(R.id.overlayTitle))
        assertEquals("HTTP error 503", activity.text(R.id.overlayDetail))
    }

    @Test
    fun errorCausesAreTold() {
        val activity = start()
        val causes = mapOf(
            WebViewClient.ERROR_HOST_LOOKUP to "The server name could not be found.",
            WebViewClient.ERROR_TIMEOUT to "The server took too long to answer.",
            WebViewClient.ERROR_UNSUPPORTED_SCHEME to "The address uses an unsupported scheme.",
            WebViewClient.ERROR_UNKNOWN to "The page could not be loaded.",
        )
        for ((code, cause) in causes) {
            activity.client().onReceivedError(activity.webView(), request(), error(code))
            assertEquals(cause, activity.text(R.id.overlayDetail))
        }

        // A failed sub-resource leaves the page alone.
        activity.client().onPageStarted(activity.webView(), displayUrl, null)
        activity.client().onPageFinished(activity.webView(), displayUrl)
        activity.client().onReceivedError(activity.webView(), request(mainFrame = false), error(WebViewClient.ERROR_CONNECT))
        assertFalse(activity.shown(R.id.overlayLayout))

        activity.client().onReceivedSslError(activity.webView(), null, sslError("https://cdn.test/logo.png"))
        assertFalse(activity.shown(R.id.overlayLayout))
        activity.client().onReceivedSslError(activity.webView(), null, sslError(displayUrl))
        assertEquals("Secure connection failed", activity.text(R.id.overlayTitle))
        assertEquals("The server certificate was rejected.", activity.text(R.id.overlayDetail))

        // Without a network that reaches the internet, that is the cause whatever the code.
        setInternet(false)
        activity.client().onReceivedError(activity.webView(), request(), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals("This device has no network connection.", activity.text(R.id.overlayDetail))
    }

    @Test
    fun firstLaunchOpensSettingsThenShowsNoConfiguration() {
        val activity = start(address = null)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(SettingsActivity.EXTRA_AUTHORIZED, false))
        assertNull(shadowOf(activity.webView()).lastLoadedUrl)

        assertEquals("No configuration", activity.text(R.id.overlayTitle))
        assertEquals("No display server address is saved yet.", activity.text(R.id.overlayDetail))
        assertEquals("not set", activity.text(R.id.overlayUrl))
        assertFalse(activity.shown(R.id.overlayCountdown))

        activity.click(R.id.overlaySettingsButton)
        assertEquals(AuthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun touchHeldFiveSecondsOpensAdminGateAndBackDoesNothing() {
        val activity = start()
        val webView = activity.webView()
        fun touch(action: Int) {
            val now = SystemClock.uptimeMillis()
            webView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
        }

        touch(MotionEvent.ACTION_DOWN)
        idleFor(3)
        touch(MotionEvent.ACTION_UP)
        idleFor(5)
        assertNull(shadowOf(activity).nextStartedActivity)

        touch(MotionEvent.ACTION_DOWN)
        idleFor(5)
        assertEquals(AuthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }
}
