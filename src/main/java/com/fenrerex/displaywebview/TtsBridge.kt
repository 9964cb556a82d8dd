/*
 * Creates the native engine asynchronously and only marks it ready once its init listener reports
 * success. Until then, and again after shutdown, speak answers each request with an error event
 * instead of speaking. Outcomes travel back to the page through fire, which posts a script call
 * onto the WebView's thread. The JavaScript-facing methods run on the WebView's bridge thread,
 * while the ready flag is written from the engine's callback.
 */
package com.fenrerex.displaywebview

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Speech bridge between the web page (display) and Android's native TTS.
 *
 * Each utterance (utteranceId) gets an event callback:
 *   __ttsOnEnd(id) / __ttsOnError(id)   — one given utterance
 *   __ttsOnVoicesChanged()              — the engine is ready and its voices available
 */
internal class TtsBridge(
    private val context: Context,
    private val webView: WebView,
) {
    private var tts: TextToSpeech? = null
    /**
     * Volatile because it is written in the engine callback and read from the JavaScript bridge
     * thread.
     */
    @Volatile private var ready = false

    fun init() {
        tts = TextToSpeech(context) { status ->
            ready = (status == TextToSpeech.SUCCESS)
            if (ready) {
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) = Unit
                    override fun onDone(utteranceId: String?) = fire("__ttsOnEnd", utteranceId)

                    @Deprecated("Required for API < 21", ReplaceWith("onError(utteranceId, errorCode)"))
                    override fun onError(utteranceId: String?) = fire("__ttsOnError", utteranceId)

                    override fun onError(utteranceId: String?, errorCode: Int) =
                        fire("__ttsOnError", utteranceId)
                })
                // Fires only on success; after a failed init nothing is sent, and later speak
                // calls report errors.
                fire("__ttsOnVoicesChanged", null)
            }
        }
    }

    @JavascriptInterface
    fun speak(
        id: String,
        text: String,
        lang: String,
        voiceName: String,
        rate: Float,
        pitch: Float,
        volume: Float,
    ) {
        val engine = tts
        // Sends an error for this id rather than staying silent, so every request yields an event.
        if (engine == null || !ready) {
            fire("__ttsOnError", id)
            return
        }
        // Non-positive values fall back to normal speed: rate 0 gives 1, while rate 1.5 is kept;
        // there is no upper limit.
        engine.setSpeechRate(if (rate > 0f) rate else 1f)
        engine.setPitch(if (pitch > 0f) pitch else 1f)

        if (lang.isNotBlank()) {
            val res = engine.setLanguage(Locale.forLanguageTag(lang))
            // Any other result, such as an available language, continues to speaking.
            if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                fire("__ttsOnError", id); return
            }
        }
        if (voiceName.isNotBlank()) {
            // An unknown voice name is ignored, leaving the voice chosen by setLanguage.
            engine.voices?.firstOrNull { it.name == voiceName }?.let { engine.setVoice(it) }
        }
        val params = Bundle().apply {
            putFloat(
                TextToSpeech.Engine.KEY_PARAM_VOLUME,
                if (volume in 0f..1f) volume else 1f,
            )
        }
        // QUEUE_ADD appends behind pending speech, and the id becomes the utteranceId that onDone
        // and onError pass back.
        val rc = engine.speak(text, TextToSpeech.QUEUE_ADD, params, id)
        if (rc == TextToSpeech.ERROR) fire("__ttsOnError", id)
    }

    @JavascriptInterface
    fun cancel() {
        tts?.stop()
    }

    /**
     * Returns "[]" when the engine is absent or listing voices throws; "default" is always false.
     */
    @JavascriptInterface
    fun getVoices(): String {
        val arr = JSONArray()
        try {
            tts?.voices?.forEach { v ->
                arr.put(
                    JSONObject()
                        .put("name", v.name)
                        .put("lang", v.locale.toLanguageTag())
                        .put("localService", !v.isNetworkConnectionRequired)
                        .put("default", false),
                )
            }
        } catch (_: Exception) {
        }
        return arr.toString()
    }

    fun shutdown() {
        tts?.stop()
        tts?.shutdown()
        // Afterwards speak reports errors while cancel and getVoices do nothing.
        tts = null
    }

    private fun fire(fn: String, id: String?) {
        // No id: the function is called without an argument.
        val arg = if (id == null) "" else JSONObject.quote(id)
        webView.post {
            // The window.$fn guard skips a handler the page has not defined.
            webView.evaluateJavascript("window.$fn && window.$fn($arg);", null)
        }
    }
}
