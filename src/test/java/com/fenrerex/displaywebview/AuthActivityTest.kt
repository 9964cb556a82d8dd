package com.fenrerex.displaywebview

import android.view.View
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {

    @get:Rule
    val stub = StandIn()

    private fun open(address: String?): AuthActivity {
        if (address != null) AppConfig.saveServerUrl(RuntimeEnvironment.getApplication(), address)
        return Robolectric.buildActivity(AuthActivity::class.java).setup().get()
    }

    private fun AuthActivity.status() = text(R.id.authStatus)

    /** Submits server credentials and waits for the answer. */
    private fun AuthActivity.login(username: String, password: String): String {
        type(R.id.usernameInput, username)
        type(R.id.passwordInput, password)
        click(R.id.authSubmitButton)
        assertEquals("Checking…", status())
        assertFalse(findViewById<View>(R.id.authSwitchModeButton).isEnabled)
        idleUntil { findViewById<View>(R.id.authSubmitButton).isEnabled }
        return status()
    }

    private fun AuthActivity.assertOpenedSettings() {
        assertTrue(isFinishing)
        val next = shadowOf(this).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(SettingsActivity.EXTRA_AUTHORIZED, false))
    }

    @Test
    fun adminLoginOnServerOpensSettings() {
        val activity = open(stub.url)
        assertTrue(activity.shown(R.id.serverAuthBlock))
        assertFalse(activity.shown(R.id.pinAuthBlock))
        activity.login("admin", "admin-pass")
        activity.assertOpenedSettings()
    }

    @Test
    fun serverLoginRefusals() {
        val activity = open(stub.url)
        assertEquals("This account is not an administrator.", activity.login("viewer", "viewer-pass"))
        repeat(5) { assertEquals("Wrong username or password.", activity.login("admin", "wrong")) }
        assertEquals("Too many attempts: wait a minute and try again.", activity.login("admin", "wrong"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun unreachableServerFallsBackToPin() {
        val activity = open(closedPortUrl())
        assertEquals("The server cannot be reached: enter the local PIN.", activity.login("admin", "admin-pass"))
        assertTrue(activity.shown(R.id.pinAuthBlock))
        assertFalse(activity.shown(R.id.serverAuthBlock))
    }

    @Test
    fun emptyFieldsSendNothing() {
        val activity = open(stub.url)
        activity.type(R.id.usernameInput, "  ")
        activity.type(R.id.passwordInput, "admin-pass")
        activity.click(R.id.authSubmitButton)
        assertEquals("Enter a username and a password.", activity.status())
        assertTrue(activity.findViewById<View>(R.id.authSubmitButton).isEnabled)
    }

    @Test
    fun pinGateWithoutServer() {
        val activity = open(null)
        assertTrue(activity.shown(R.id.pinAuthBlock))
        assertFalse(activity.shown(R.id.serverAuthBlock))
        assertEquals("Enter the local PIN.", activity.status())
        assertEquals(
            "The default PIN 1234 is still in use: change it in the settings.",
            activity.findViewById<TextInputLayout>(R.id.pinInputLayout).helperText.toString()
        )

        activity.click(R.id.authSubmitButton)
        assertEquals("Enter the PIN.", activity.status())

        activity.type(R.id.pinInput, "4321")
        activity.click(R.id.authSubmitButton)
        assertEquals("Wrong PIN.", activity.status())
        assertEquals("", activity.text(R.id.pinInput))
        assertFalse(activity.isFinishing)

        activity.type(R.id.pinInput, "1234")
        activity.click(R.id.authSubmitButton)
        activity.assertOpenedSettings()
    }

    @Test
    fun modeSwitchAndCancel() {
        val activity = open(stub.url)
        val switch = activity.findViewById<MaterialButton>(R.id.authSwitchModeButton)
        assertEquals("Use the local PIN", switch.text.toString())

        activity.click(R.id.authSwitchModeButton)
        assertTrue(activity.shown(R.id.pinAuthBlock))
        assertEquals("Use a server account", switch.text.toString())

        activity.click(R.id.authSwitchModeButton)
        assertTrue(activity.shown(R.id.serverAuthBlock))
        assertEquals("Sign in with an administrator account of the display server.", activity.status())
        assertNull(activity.findViewById<TextInputLayout>(R.id.pinInputLayout).helperText)

        activity.click(R.id.authCancelButton)
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
