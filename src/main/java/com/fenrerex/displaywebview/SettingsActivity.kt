/*
 * Lets the user edit and save the server URL, probe it and change the PIN, but only when launched
 * with EXTRA_AUTHORIZED set to true. onCreate checks that extra before inflating the layout, then
 * fills the URL field from AppConfig and wires each button. The Test button hands the normalized
 * URL to ServerProbe, whose result arrives later on the main thread and updates the status text.
 * The Save button stores the normalized URL and closes the screen, while the PIN change only saves
 * after its own checks pass.
 */
package com.fenrerex.displaywebview

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class SettingsActivity : AppCompatActivity() {

    private lateinit var serverUrlInput: TextInputEditText
    private lateinit var testStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as false, so the activity finishes before any view is set and the
        // lateinit fields stay uninitialized on that path.
        if (!intent.getBooleanExtra(EXTRA_AUTHORIZED, false)) {
            finish()
            return
        }
        setContentView(R.layout.activity_settings)
        serverUrlInput = findViewById(R.id.serverUrlInput)
        testStatus = findViewById(R.id.testStatus)

        // Prefills only when a URL is already stored; a null value leaves the field empty.
        AppConfig.serverUrl(this)?.let { serverUrlInput.setText(it) }

        findViewById<MaterialButton>(R.id.testButton).setOnClickListener { testConnection() }
        findViewById<MaterialButton>(R.id.saveButton).setOnClickListener { save() }
        findViewById<MaterialButton>(R.id.changePinButton).setOnClickListener { changePin() }
        findViewById<MaterialButton>(R.id.aboutButton).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
    }

    private fun testConnection() {
        val url = serverUrlInput.text?.toString()?.trim().orEmpty()
        if (url.isBlank()) {
            testStatus.setText(R.string.settings_error_empty)
            return
        }
        testStatus.setText(R.string.settings_testing)
        // The probe uses the typed text without saving it, and its callback is posted to the main
        // looper, so the TextView can be set directly.
        ServerProbe.check(AppConfig.normalizeUrl(url)) { result ->
            testStatus.text = when (result) {
                // Ok is a singleton object, so it is matched by equality, and the when must cover
                // every subclass of the sealed Result.
                ServerProbe.Result.Ok -> getString(R.string.settings_test_ok)
                is ServerProbe.Result.NotFenreRex ->
                    getString(R.string.settings_test_not_fenrerex, result.httpCode)
                is ServerProbe.Result.Unreachable -> getString(R.string.settings_test_unreachable)
            }
        }
    }

    private fun save() {
        val url = serverUrlInput.text?.toString()?.trim().orEmpty()
        if (url.isBlank()) {
            Toast.makeText(this, R.string.settings_error_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Stores the same normalized form that testConnection probes.
        AppConfig.saveServerUrl(this, AppConfig.normalizeUrl(url))
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun changePin() {
        val newPin = findViewById<TextInputEditText>(R.id.newPinInput).text?.toString()?.trim().orEmpty()
        val confirm = findViewById<TextInputEditText>(R.id.confirmPinInput).text?.toString()?.trim().orEmpty()
        when {
            // Length is checked first, so "123" with a different confirmation reports too-short
            // rather than mismatch; digits are not enforced.
            newPin.length < 4 -> Toast.makeText(this, R.string.settings_pin_too_short, Toast.LENGTH_SHORT).show()
            newPin != confirm -> Toast.makeText(this, R.string.settings_pin_mismatch, Toast.LENGTH_SHORT).show()
            else -> {
                AppConfig.savePin(this, newPin)
                findViewById<TextInputEditText>(R.id.newPinInput).setText("")
                findViewById<TextInputEditText>(R.id.confirmPinInput).setText("")
                Toast.makeText(this, R.string.settings_pin_saved, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        const val EXTRA_AUTHORIZED = "authorized"
    }
}
