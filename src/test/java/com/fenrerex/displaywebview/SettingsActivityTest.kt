package com.fenrerex.displaywebview

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val stub = StandIn()

    private fun open(intent: Intent = Intent(app, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_AUTHORIZED, true)) =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

    private fun SettingsActivity.changePin(pin: String, confirm: String): String? {
        type(R.id.newPinInput, pin)
        type(R.id.confirmPinInput, confirm)
        click(R.id.changePinButton)
        return ShadowToast.getTextOfLatestToast()
    }

    private fun SettingsActivity.test(address: String): String {
        type(R.id.serverUrlInput, address)
        click(R.id.testButton)
        idleUntil { text(R.id.testStatus) != "Testing…" }
        return text(R.id.testStatus)
    }

    @Test
    fun closesWithoutAuthorizedExtra() {
        assertTrue(open(Intent(app, SettingsActivity::class.java)).isFinishing)
    }

    @Test
    fun connectionTestAnswers() {
        val activity = open()
        assertEquals("Connection OK: this is a display server.", activity.test(stub.url.removePrefix("http://")))
        assertEquals("Not a display server (HTTP 404).", activity.test(stub.url + "/elsewhere"))
        assertEquals("The server cannot be reached.", activity.test(closedPortUrl()))
        activity.type(R.id.serverUrlInput, " ")
        activity.click(R.id.testButton)
        assertEquals("Enter the server address.", activity.text(R.id.testStatus))
    }

    @Test
    fun saveStoresNormalizedAddressAndDisplayLoadsIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = open(shadowOf(main.get()).nextStartedActivity)
        val address = stub.url.removePrefix("http://")

        activity.type(R.id.serverUrlInput, "")
        activity.click(R.id.saveButton)
        assertEquals("Enter the server address.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        activity.type(R.id.serverUrlInput, " $address/ ")
        activity.click(R.id.saveButton)
        assertEquals("Address saved.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        val prefs = app.getSharedPreferences("FenreRexPrefs", Context.MODE_PRIVATE)
        assertEquals(stub.url, prefs.getString("server_url", null))
        assertEquals(stub.url, JSONObject(File(app.filesDir, "config.json").readText()).getString("serverUrl"))

        main.pause().resume()
        assertEquals(stub.url + "/display", shadowOf(main.get().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(stub.url, open().text(R.id.serverUrlInput))
    }

    @Test
    fun pinChangeRefusals() {
        val activity = open()
        assertEquals("The PIN needs at least 4 characters.", activity.changePin("123", "124"))
        assertEquals("The two PINs differ.", activity.changePin("5678", "5679"))
        assertEquals("5678", activity.text(R.id.newPinInput))
        assertTrue(AppConfig.isPinDefault(app))
    }

    @Test
    fun changedPinOpensGateAndDefaultNoLonger() {
        val activity = open()
        assertEquals("PIN changed.", activity.changePin("5678", "5678"))
        assertEquals("", activity.text(R.id.newPinInput))
        assertEquals("", activity.text(R.id.confirmPinInput))

        fun tryPin(pin: String): Boolean {
            val gate = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
            gate.type(R.id.pinInput, pin)
            gate.click(R.id.authSubmitButton)
            return gate.isFinishing
        }
        assertFalse(tryPin("1234"))
        assertTrue(tryPin("5678"))
    }

    @Test
    fun aboutButtonOpensAbout() {
        val activity = open()
        activity.click(R.id.aboutButton)
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
