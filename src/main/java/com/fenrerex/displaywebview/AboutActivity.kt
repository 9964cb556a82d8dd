/*
 * Fills an about screen with build constants, device details, the installed WebView version and
 * the stored server URL, then starts two asynchronous checks. The server check runs once in
 * onCreate and again on each refresh tap, and stops early when no URL is set or there is no
 * network. A TextToSpeech instance lives in a field from onCreate until onDestroy shuts it down.
 */
package com.fenrerex.displaywebview

import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewCompat
import com.google.android.material.button.MaterialButton

/**
 * Screen showing app & device diagnostics: version, device, WebView, the
 * configured server and its reachability, and the TTS engine.
 */
class AboutActivity : AppCompatActivity() {

    /**
     * Assigned only in checkTts. Its init callback reads it for the engine name, and onDestroy
     * releases it.
     */
    private var tts: TextToSpeech? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        findViewById<TextView>(R.id.aboutVersion).text =
            getString(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        findViewById<TextView>(R.id.aboutPackage).text =
            getString(R.string.about_package, BuildConfig.APPLICATION_ID)
        findViewById<TextView>(R.id.aboutDevice).text =
            getString(R.string.about_device, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT)
        findViewById<TextView>(R.id.aboutWebView).text =
            getString(R.string.about_webview, webViewVersion())

        val server = AppConfig.serverUrl(this)
        findViewById<TextView>(R.id.aboutServer).text =
            getString(R.string.about_server, server ?: getString(R.string.about_server_unset))

        val statusView = findViewById<TextView>(R.id.aboutServerStatus)
        refreshStatus(server, statusView)
        findViewById<MaterialButton>(R.id.aboutRefreshButton).setOnClickListener {
            // Re-reads the URL instead of reusing server, so a URL saved after onCreate is the one
            // probed.
            refreshStatus(AppConfig.serverUrl(this), statusView)
        }

        findViewById<MaterialButton>(R.id.aboutCloseButton).setOnClickListener { finish() }

        checkTts(findViewById(R.id.aboutTts))
    }

    private fun refreshStatus(serverUrl: String?, view: TextView) {
        // The blank-URL test comes before the network test, so no probe starts unless both pass.
        // hasNetwork returns true when it cannot get a ConnectivityManager, so the probe still
        // runs in that case.
        if (serverUrl.isNullOrBlank()) {
            view.setText(R.string.about_status_unset)
            return
        }
        if (!AppConfig.hasNetwork(this)) {
            view.setText(R.string.about_status_no_network)
            return
        }
        // Shown until the ServerProbe callback replaces it with the matching message. NotFenreRex
        // also shows its HTTP code.
        view.setText(R.string.about_status_checking)
        ServerProbe.check(serverUrl) { result ->
            view.text = when (result) {
                ServerProbe.Result.Ok -> getString(R.string.about_status_ok)
                is ServerProbe.Result.NotFenreRex -> getString(R.string.about_status_not_fenrerex, result.httpCode)
                is ServerProbe.Result.Unreachable -> getString(R.string.about_status_unreachable)
            }
        }
    }

    /** The installed system WebView version (what really renders the page). */
    private fun webViewVersion(): String = try {
        // An exception or a null package both fall back to the unknown string, so this line cannot
        // stop the screen from opening.
        val pkg = WebViewCompat.getCurrentWebViewPackage(this)
        pkg?.versionName ?: getString(R.string.about_unknown)
    } catch (e: Exception) {
        getString(R.string.about_unknown)
    }

    /** Initialize the system TTS engine so the user can confirm sound exists. */
    private fun checkTts(view: TextView) {
        view.setText(R.string.about_tts_checking)
        // The listener reads tts for the engine name. runOnUiThread puts the view update on the UI
        // thread, whatever thread the listener runs on.
        tts = TextToSpeech(this) { status ->
            val engine = tts?.defaultEngine ?: getString(R.string.about_unknown)
            runOnUiThread {
                view.text = if (status == TextToSpeech.SUCCESS) {
                    getString(R.string.about_tts_ok, engine)
                } else {
                    getString(R.string.about_tts_missing)
                }
            }
        }
    }

    override fun onDestroy() {
        // Frees the engine and clears the field when the screen is destroyed.
        tts?.shutdown()
        tts = null
        super.onDestroy()
    }
}
