/*
 * Shows one configured server page full-screen in a WebView and covers it with an overlay while a
 * page loads or after it fails. onCreate wires the views, WebView settings, the speech bridge and
 * a long-press gesture, then either loads the display URL from AppConfig or opens SettingsActivity
 * when no server is set. The WebViewClient callbacks drive the overlay: onPageStarted clears
 * currentError and shows loading, the error callbacks call showError, and onPageFinished hides the
 * overlay only if no error was recorded since the page started. showError starts a countdown that
 * calls retryNow, which re-reads the configuration and loads again. One main-thread handler
 * carries both the countdown and the long-press runnable, and onDestroy removes both.
 */
package com.fenrerex.displaywebview

import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.android.material.button.MaterialButton

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Countdown length in seconds. scheduleRetry shows 5, each one-second tick shows 4, 3, 2,
         * 1, and the tick that reaches 0 calls retryNow, so a retry starts five seconds after the
         * error.
         */
        private const val RETRY_DELAY_SECONDS = 5
        /**
         * Milliseconds a finger must stay down on the WebView before openSettings runs.
         */
        private const val LONG_PRESS_DURATION = 5000L
    }

    /**
     * Bound to the main looper so both runnables update views on the UI thread; removeCallbacks
     * takes a runnable, so cancelling the countdown leaves a pending long press untouched and vice
     * versa.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var webView: WebView
    private lateinit var overlayLayout: LinearLayout
    private lateinit var overlayTitle: TextView
    private lateinit var overlayDetail: TextView
    private lateinit var overlayUrl: TextView
    private lateinit var overlayCountdown: TextView
    private lateinit var overlayProgress: ProgressBar
    private lateinit var overlayRetryButton: MaterialButton
    private lateinit var overlaySettingsButton: MaterialButton

    private var ttsBridge: TtsBridge? = null
    /**
     * Polyfill script text from the assets; stays empty when the asset cannot be read, which also
     * switches off the injection in onPageStarted.
     */
    private var ttsPolyfill: String = ""
    /**
     * Display URL last passed to loadUrl, or null before the first load; onResume compares it with
     * the configured URL to notice a changed server.
     */
    private var loadedUrl: String? = null
    /**
     * Detail text of the error seen during the current load, or null. showError sets it;
     * onPageStarted and hideOverlay clear it.
     */
    private var currentError: String? = null
    /**
     * Seconds left on the overlay countdown; only scheduleRetry sets it and only countdownRunnable
     * lowers it.
     */
    private var secondsToRetry = 0

    /**
     * Posted on ACTION_DOWN and removed on ACTION_UP or ACTION_CANCEL, so it runs only if the
     * finger stays down for the full LONG_PRESS_DURATION.
     */
    private val longPressRunnable = Runnable { openSettings() }

    /**
     * Re-posts itself once a second while time remains; at zero it stops re-posting and hands over
     * to retryNow.
     */
    private val countdownRunnable = object : Runnable {
        override fun run() {
            secondsToRetry -= 1
            if (secondsToRetry <= 0) {
                retryNow()
            } else {
                overlayCountdown.text =
                    resources.getQuantityString(R.plurals.error_retry_countdown, secondsToRetry, secondsToRetry)
                handler.postDelayed(this, 1000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Stops the screen from turning off while this activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        webView = findViewById(R.id.webView)
        overlayLayout = findViewById(R.id.overlayLayout)
        overlayTitle = findViewById(R.id.overlayTitle)
        overlayDetail = findViewById(R.id.overlayDetail)
        overlayUrl = findViewById(R.id.overlayUrl)
        overlayCountdown = findViewById(R.id.overlayCountdown)
        overlayProgress = findViewById(R.id.progressBar)
        overlayRetryButton = findViewById(R.id.overlayRetryButton)
        overlaySettingsButton = findViewById(R.id.overlaySettingsButton)

        // Retries at once instead of waiting for the countdown.
        overlayRetryButton.setOnClickListener { retryNow() }
        overlaySettingsButton.setOnClickListener { openSettings() }

        // Runs before any loadUrl so the settings, clients and the AndroidTTS interface are
        // already in place for the first page.
        setupWebView()
        setupTts()
        setupLongPressDetection()

        val serverUrl = AppConfig.serverUrl(this)
        // When the server is unset, onResume runs right after this and shows the no-config error
        // without retry, and loadedUrl stays null.
        if (serverUrl.isNullOrBlank()) {
            // First launch: go through SettingsActivity.
            startActivity(Intent(this, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_AUTHORIZED, true))
        } else {
            loadDisplay(serverUrl)
        }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume because another activity in front can bring the system bars back.
        hideSystemUI()
        val serverUrl = AppConfig.serverUrl(this)
        if (serverUrl.isNullOrBlank()) {
            showError(getString(R.string.error_no_config_title), getString(R.string.error_no_config_detail), retry = false)
        } else if (AppConfig.displayUrl(serverUrl) != loadedUrl || currentError != null) {
            loadDisplay(serverUrl)
        }
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Lets page audio and video start without a tap, which a kiosk screen never gets.
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            allowFileAccess = true
            allowContentAccess = true
            userAgentString = userAgentString + " FenreRexAndroid/${BuildConfig.VERSION_NAME}"
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Starts each load clean; an error callback for this load then sets it again
                // before onPageFinished runs.
                currentError = null
                showLoading()
                // Fallback when DOCUMENT_START_SCRIPT is not available.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) &&
                    ttsPolyfill.isNotEmpty() && view != null
                ) {
                    // Without document-start support the polyfill is evaluated here instead, and
                    // only when the asset was read.
                    view.evaluateJavascript(ttsPolyfill, null)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // A failed load still ends in onPageFinished, so the error overlay stays while
                // currentError is set.
                if (currentError == null) {
                    hideOverlay()
                    // Stops a countdown left over from an earlier failed attempt.
                    cancelRetry()
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Errors of images, scripts and other sub-resources do not cover the page.
                if (request?.isForMainFrame == true) {
                    // The error code is read only on API 23 and later; null makes describeError
                    // fall back to the generic text.
                    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) error?.errorCode else null
                    showError(
                        getString(R.string.error_unreachable_title),
                        describeError(code)
                    )
                }
            }

            @Deprecated("Required for WebViews older than API 23")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // This variant carries no request, so it shows the overlay without a main-frame
                // check.
                showError(getString(R.string.error_unreachable_title), describeError(errorCode))
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                if (request?.isForMainFrame == true) {
                    showError(
                        getString(R.string.error_http_title),
                        getString(R.string.error_http_detail, errorResponse?.statusCode ?: 0)
                    )
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Cancelling refuses the certificate, so the resource with the bad certificate is
                // not loaded.
                handler?.cancel()
                // Only the page itself shows the overlay; a sub-resource is just left out.
                if (error?.url == view?.url) {
                    showError(getString(R.string.error_ssl_title), getString(R.string.error_ssl_detail))
                }
            }
        }

        webView.webChromeClient = WebChromeClient()
    }

    private fun describeError(errorCode: Int?): String {
        // The network check comes first: while offline, a host lookup failure reads as no network
        // instead of a lookup error.
        if (!AppConfig.hasNetwork(this)) {
            return getString(R.string.error_cause_no_network)
        }
        return when (errorCode) {
            WebViewClient.ERROR_HOST_LOOKUP -> getString(R.string.error_cause_host_lookup)
            WebViewClient.ERROR_CONNECT -> getString(R.string.error_cause_connect)
            WebViewClient.ERROR_TIMEOUT -> getString(R.string.error_cause_timeout)
            WebViewClient.ERROR_UNSUPPORTED_SCHEME -> getString(R.string.error_cause_scheme)
            else -> getString(R.string.error_cause_generic)
        }
    }

    private fun setupTts() {
        // On any read failure setupTts returns here, so no bridge is created and no JavaScript
        // interface is added.
        ttsPolyfill = try {
            assets.open("tts-polyfill.js").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            return
        }

        val bridge = TtsBridge(this, webView)
        // Makes the bridge callable from page scripts as window.AndroidTTS.
        webView.addJavascriptInterface(bridge, "AndroidTTS")
        bridge.init()
        ttsBridge = bridge

        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The "*" rule matches every origin, so the polyfill runs at document start in all
            // pages.
            WebViewCompat.addDocumentStartJavaScript(webView, ttsPolyfill, setOf("*"))
        }
    }

    private fun setupLongPressDetection() {
        webView.setOnTouchListener { _, event ->
            when (event.action) {
                // Finger movement does not cancel the press; only lifting or a cancelled gesture
                // does.
                MotionEvent.ACTION_DOWN -> handler.postDelayed(longPressRunnable, LONG_PRESS_DURATION)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> handler.removeCallbacks(longPressRunnable)
            }
            // Returning false passes the touch on, so the page still receives taps and scrolls.
            false
        }
    }

    private fun loadDisplay(serverUrl: String) {
        // Stored before loading so the loading overlay and onResume see the new URL.
        loadedUrl = AppConfig.displayUrl(serverUrl)
        webView.loadUrl(loadedUrl!!)
    }

    private fun openSettings() {
        // Both the long press and the overlay button go through AuthActivity; only the
        // first-launch path opens SettingsActivity directly.
        startActivity(Intent(this, AuthActivity::class.java))
    }

    private fun showLoading() {
        overlayLayout.visibility = View.VISIBLE
        overlayProgress.visibility = View.VISIBLE
        overlayTitle.setText(R.string.loading_text)
        overlayDetail.visibility = View.GONE
        overlayCountdown.visibility = View.GONE
        overlayRetryButton.visibility = View.GONE
        overlaySettingsButton.visibility = View.GONE
        overlayUrl.text = loadedUrl ?: ""
    }

    /**
     * retry is false for the no-config case, where a retry would only show the same error again.
     */
    private fun showError(title: String, detail: String, retry: Boolean = true) {
        currentError = detail
        overlayLayout.visibility = View.VISIBLE
        overlayProgress.visibility = View.GONE
        overlayTitle.text = title
        overlayDetail.text = detail
        overlayDetail.visibility = View.VISIBLE
        // Shows the unset-server text when nothing has been loaded yet.
        overlayUrl.text = loadedUrl ?: getString(R.string.about_server_unset)
        overlayRetryButton.visibility = View.VISIBLE
        overlaySettingsButton.visibility = View.VISIBLE
        if (retry) {
            scheduleRetry()
        } else {
            overlayCountdown.visibility = View.GONE
        }
    }

    private fun hideOverlay() {
        overlayLayout.visibility = View.GONE
        currentError = null
    }

    private fun scheduleRetry() {
        // Several errors for one load each call showError; cancelling first restarts the count at
        // 5 instead of running two countdowns together.
        cancelRetry()
        secondsToRetry = RETRY_DELAY_SECONDS
        overlayCountdown.visibility = View.VISIBLE
        overlayCountdown.text =
            resources.getQuantityString(R.plurals.error_retry_countdown, secondsToRetry, secondsToRetry)
        // The first tick comes one second after the overlay shows the full count.
        handler.postDelayed(countdownRunnable, 1000)
    }

    private fun cancelRetry() {
        handler.removeCallbacks(countdownRunnable)
        overlayCountdown.visibility = View.GONE
    }

    private fun retryNow() {
        cancelRetry()
        // Read again on each retry so a server changed in settings is used.
        val serverUrl = AppConfig.serverUrl(this)
        if (serverUrl.isNullOrBlank()) {
            showError(getString(R.string.error_no_config_title), getString(R.string.error_no_config_detail), retry = false)
        } else {
            loadDisplay(serverUrl)
        }
    }

    private fun hideSystemUI() {
        // API 30 and later hide the bars through the insets controller; a swipe shows them briefly
        // and they hide again on their own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Older releases use the sticky immersive flags, which also let a swipe reveal the
            // bars for a moment.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Kiosk screen: the Back button does nothing.
    }

    override fun onDestroy() {
        // Pending runnables are removed first so no countdown or long press fires after teardown;
        // the bridge shuts down before the WebView is destroyed.
        handler.removeCallbacks(countdownRunnable)
        handler.removeCallbacks(longPressRunnable)
        ttsBridge?.shutdown()
        webView.destroy()
        super.onDestroy()
    }
}
