/*
 * Asks for admin credentials before opening SettingsActivity, either by server login or by a
 * locally checked PIN. One shared submit button calls submitServer or submitPin depending on
 * pinMode, and pinMode is changed only through setMode, which also swaps the visible input block.
 * The server path calls AdminAuth.loginOnServer and reacts to its Result in a callback; an
 * Unreachable result drops the screen into PIN mode. Both successful paths end in grantAccess.
 */
package com.fenrerex.displaywebview

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Gate to the settings screen.
 *
 * Sign-in: primarily with login/password on the server.
 * Fallback (no network): the local PIN; while the PIN is unchanged, a warning is shown.
 */
class AuthActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var serverBlock: View
    private lateinit var pinBlock: View
    private lateinit var usernameInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var pinInput: TextInputEditText
    private lateinit var pinLayout: TextInputLayout
    private lateinit var submitButton: MaterialButton
    private lateinit var switchModeButton: MaterialButton

    /**
     * Decides both which input block is visible and which submit method runs.
     */
    private var pinMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        statusText = findViewById(R.id.authStatus)
        serverBlock = findViewById(R.id.serverAuthBlock)
        pinBlock = findViewById(R.id.pinAuthBlock)
        usernameInput = findViewById(R.id.usernameInput)
        passwordInput = findViewById(R.id.passwordInput)
        pinInput = findViewById(R.id.pinInput)
        pinLayout = findViewById(R.id.pinInputLayout)
        submitButton = findViewById(R.id.authSubmitButton)
        switchModeButton = findViewById(R.id.authSwitchModeButton)

        // Without a saved server address a login makes no sense: go straight to PIN.
        setMode(pin = AppConfig.serverUrl(this).isNullOrBlank())

        submitButton.setOnClickListener { if (pinMode) submitPin() else submitServer() }
        switchModeButton.setOnClickListener { setMode(pin = !pinMode) }
        findViewById<MaterialButton>(R.id.authCancelButton).setOnClickListener { finish() }
    }

    /**
     * Keeps the blocks, button label, hint and PIN warning in step with pinMode; the helper text
     * is reset to null so the default-PIN warning disappears when leaving PIN mode.
     */
    private fun setMode(pin: Boolean) {
        pinMode = pin
        serverBlock.visibility = if (pin) View.GONE else View.VISIBLE
        pinBlock.visibility = if (pin) View.VISIBLE else View.GONE
        switchModeButton.setText(if (pin) R.string.auth_use_server else R.string.auth_use_pin)
        statusText.setText(if (pin) R.string.auth_hint_pin else R.string.auth_hint_server)
        pinLayout.helperText =
            if (pin && AppConfig.isPinDefault(this)) getString(R.string.auth_pin_default_warning) else null
    }

    private fun submitServer() {
        // The login is trimmed but the password is not, so spaces in a password are kept as typed.
        val login = usernameInput.text?.toString()?.trim().orEmpty()
        val password = passwordInput.text?.toString().orEmpty()
        if (login.isBlank() || password.isBlank()) {
            statusText.setText(R.string.auth_error_empty)
            return
        }
        // Disables submit and mode switching while the request is pending, so a second login
        // cannot start; the callback re-enables them before handling any result.
        setBusy(true)
        statusText.setText(R.string.auth_checking)
        AdminAuth.loginOnServer(AppConfig.serverUrl(this), login, password) { result ->
            setBusy(false)
            when (result) {
                AdminAuth.Result.Ok -> grantAccess()
                AdminAuth.Result.BadCredentials -> statusText.setText(R.string.auth_error_credentials)
                AdminAuth.Result.NotAdmin -> statusText.setText(R.string.auth_error_not_admin)
                AdminAuth.Result.RateLimited -> statusText.setText(R.string.auth_error_rate_limited)
                AdminAuth.Result.Unreachable -> {
                    // setMode writes the PIN hint into statusText, so the fallback message must be
                    // set after it or it would be overwritten.
                    setMode(pin = true)
                    statusText.setText(R.string.auth_fallback_pin)
                }
            }
        }
    }

    private fun submitPin() {
        val pin = pinInput.text?.toString()?.trim().orEmpty()
        if (pin.isBlank()) {
            statusText.setText(R.string.auth_error_empty_pin)
            return
        }
        if (AppConfig.verifyPin(this, pin)) {
            grantAccess()
        } else {
            // A wrong PIN clears the field so the next attempt starts empty.
            pinInput.setText("")
            statusText.setText(R.string.auth_error_pin)
        }
    }

    private fun setBusy(busy: Boolean) {
        submitButton.isEnabled = !busy
        switchModeButton.isEnabled = !busy
    }

    private fun grantAccess() {
        // The EXTRA_AUTHORIZED flag tells SettingsActivity it was opened through this screen;
        // finish then removes the auth screen so Back does not return to it.
        startActivity(Intent(this, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_AUTHORIZED, true))
        finish()
    }
}
