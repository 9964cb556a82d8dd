package com.fenrerex.displaywebview

import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.webkit.WebView
import java.util.Locale
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TtsBridgeTest {

    private lateinit var webView: WebView
    private lateinit var bridge: TtsBridge

    @Before
    fun openDisplay() {
        AppConfig.saveServerUrl(RuntimeEnvironment.getApplication(), "http://display.test:3000")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webView)
        bridge = shadowOf(webView).getJavascriptInterface("AndroidTTS") as TtsBridge
    }

    private fun engine() = ShadowTextToSpeech.getLastTextToSpeechInstance()

    /** The last callback that the bridge sent to the page. */
    private fun lastCallback(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    private fun initEngine(status: Int = TextToSpeech.SUCCESS) {
        shadowOf(engine()).onInitListener.onInit(status)
    }

    @Test
    fun pageGetsPolyfillAtPageStart() {
        val polyfill = RuntimeEnvironment.getApplication().assets.open("tts-polyfill.js").bufferedReader().readText()
        shadowOf(webView).webViewClient.onPageStarted(webView, "http://display.test:3000/display", null)
        assertEquals(polyfill, shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun speakBeforeEngineIsReadyFails() {
        bridge.speak("early", "Hello", "", "", 1f, 1f, 1f)
        assertEquals("window.__ttsOnError && window.__ttsOnError(\"early\");", lastCallback())
        initEngine(TextToSpeech.ERROR)
        bridge.speak("failed", "Hello", "", "", 1f, 1f, 1f)
        assertEquals("window.__ttsOnError && window.__ttsOnError(\"failed\");", lastCallback())
        assertNull(shadowOf(engine()).lastSpokenText)
    }

    @Test
    fun readyEngineSpeaksAndReportsTheEnd() {
        initEngine()
        assertEquals("window.__ttsOnVoicesChanged && window.__ttsOnVoicesChanged();", lastCallback())

        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        bridge.speak("u1", "Hello display", "en-US", "", 1.5f, 0.8f, 0.5f)
        assertEquals("Hello display", shadowOf(engine()).lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(engine()).queueMode)
        val params = ReflectionHelpers.getField<Bundle>(engine(), "mParams")
        assertEquals(150, params.getInt("rate"))
        assertEquals(80, params.getInt("pitch"))
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
        assertEquals("window.__ttsOnEnd && window.__ttsOnEnd(\"u1\");", lastCallback())

        bridge.speak("u2", "Bonjour", "fr-FR", "", 1f, 1f, 1f)
        assertEquals("window.__ttsOnError && window.__ttsOnError(\"u2\");", lastCallback())
        assertEquals("Hello display", shadowOf(engine()).lastSpokenText)
    }

    @Test
    fun voicesAreListed() {
        ShadowTextToSpeech.addVoice(Voice("en-us-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
        initEngine()
        val voice = JSONArray(bridge.getVoices()).getJSONObject(0)
        assertEquals("en-us-local", voice.getString("name"))
        assertEquals("en-US", voice.getString("lang"))
        assertTrue(voice.getBoolean("localService"))
    }
}
