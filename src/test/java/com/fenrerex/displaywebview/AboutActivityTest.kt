package com.fenrerex.displaywebview

import android.content.pm.PackageInfo
import android.os.Build
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @get:Rule
    val stub = StandIn()

    private fun open(address: String?): AboutActivity {
        if (address != null) AppConfig.saveServerUrl(RuntimeEnvironment.getApplication(), address)
        return Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    }

    private fun initTts(status: Int) {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(status)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsDiagnosticsWithServerOkAndTtsEngine() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "120.0.1" })
        val activity = open(stub.url)
        assertEquals("Version 1.1.0 (2)", activity.text(R.id.aboutVersion))
        assertEquals("Package: com.fenrerex.displaywebview", activity.text(R.id.aboutPackage))
        assertEquals(
            "Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            activity.text(R.id.aboutDevice)
        )
        assertEquals("WebView: 120.0.1", activity.text(R.id.aboutWebView))
        assertEquals("Server: ${stub.url}", activity.text(R.id.aboutServer))
        idleUntil { activity.text(R.id.aboutServerStatus) != "Status: checking…" }
        assertEquals("Status: OK", activity.text(R.id.aboutServerStatus))

        assertEquals("Text-to-speech: checking…", activity.text(R.id.aboutTts))
        initTts(TextToSpeech.SUCCESS)
        assertTrue(activity.text(R.id.aboutTts).startsWith("Text-to-speech: OK ("))

        activity.click(R.id.aboutCloseButton)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun statusBranchesAndRefresh() {
        val activity = open(null)
        assertEquals("Server: not set", activity.text(R.id.aboutServer))
        assertEquals("Status: no server set", activity.text(R.id.aboutServerStatus))
        assertEquals("WebView: unknown", activity.text(R.id.aboutWebView))
        initTts(TextToSpeech.ERROR)
        assertEquals("Text-to-speech: no engine available", activity.text(R.id.aboutTts))

        val refresh = activity.findViewById<View>(R.id.aboutRefreshButton)
        AppConfig.saveServerUrl(activity, closedPortUrl())
        refresh.performClick()
        idleUntil { activity.text(R.id.aboutServerStatus) != "Status: checking…" }
        assertEquals("Status: unreachable", activity.text(R.id.aboutServerStatus))

        AppConfig.saveServerUrl(activity, stub.url + "/elsewhere")
        refresh.performClick()
        idleUntil { activity.text(R.id.aboutServerStatus) != "Status: checking…" }
        assertEquals("Status: not a display server (HTTP 404)", activity.text(R.id.aboutServerStatus))

        setInternet(false)
        refresh.performClick()
        assertEquals("Status: no network", activity.text(R.id.aboutServerStatus))
    }
}
