package com.fenrerex.displaywebview

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Stores the remote server address and the admin PIN.
 *
 * The server URL has a second, independent storage location: a plain
 * config.json in the app's own files dir. It is read first; if it is missing
 * or unreadable, the URL is taken from SharedPreferences.
 */
object AppConfig {

    private const val PREFS_NAME = "FenreRexPrefs"
    private const val KEY_SERVER_URL = "server_url"
    private const val CONFIG_FILE = "config.json"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The saved server URL, or null if never set. */
    fun serverUrl(ctx: Context): String? {
        try {
            val f = File(ctx.filesDir, CONFIG_FILE)
            if (f.exists()) {
                val url = JSONObject(f.readText()).optString("serverUrl", "")
                if (url.isNotBlank()) return url
            }
        } catch (e: Exception) {
            // config.json unreadable -- fall through to SharedPreferences
        }
        return prefs(ctx).getString(KEY_SERVER_URL, null)
    }

    fun saveServerUrl(ctx: Context, url: String) {
        prefs(ctx).edit().putString(KEY_SERVER_URL, url).apply()
        try {
            File(ctx.filesDir, CONFIG_FILE).writeText(
                JSONObject().put("serverUrl", url).toString(2)
            )
        } catch (e: Exception) {
            // not fatal: SharedPreferences still holds the URL
        }
    }

    // ---------------------------------------------------------------
    // URL helpers
    // ---------------------------------------------------------------

    /** Add the http:// scheme if the user typed a bare host:port. */
    fun normalizeUrl(raw: String): String {
        val trimmed = raw.trim().trimEnd('/')
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://"))
            trimmed
        else
            "http://$trimmed"
    }

    /** The fenrerex display page on a server (e.g. http://192.168.1.10:3000/display). */
    fun displayUrl(serverUrl: String): String {
        val base = serverUrl.trimEnd('/')
        return if (base.endsWith("/display")) base else "$base/display"
    }

    // ---------------------------------------------------------------
    // Admin PIN (protects the settings screen). Stored as a salted SHA-256
    // hash in SharedPreferences — never the PIN itself.
    // ---------------------------------------------------------------

    const val DEFAULT_PIN = "1234"
    private const val KEY_PIN_HASH = "admin_pin_hash"
    private const val KEY_PIN_SALT = "admin_pin_salt"

    /** True while no custom PIN has been ever set (the factory default is in use). */
    fun isPinDefault(ctx: Context): Boolean =
        prefs(ctx).getString(KEY_PIN_HASH, null) == null

    fun savePin(ctx: Context, pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs(ctx).edit()
            .putString(KEY_PIN_SALT, toHex(salt))
            .putString(KEY_PIN_HASH, hash(pin, salt))
            .apply()
    }

    fun verifyPin(ctx: Context, pin: String): Boolean {
        val p = prefs(ctx)
        val storedHash = p.getString(KEY_PIN_HASH, null)
        if (storedHash == null) return pin == DEFAULT_PIN
        val salt = fromHex(p.getString(KEY_PIN_SALT, null) ?: return false)
        return constantTimeEquals(hash(pin, salt), storedHash)
    }

    private fun hash(pin: String, salt: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(salt)
        return toHex(md.digest(pin.toByteArray(Charsets.UTF_8)))
    }

    private fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }

    private fun toHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    private fun fromHex(s: String): ByteArray =
        ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** True if the device currently has a network connection with internet capability. */
    fun hasNetwork(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true // can't tell -> don't block the kiosk
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION")
            cm.activeNetworkInfo?.isConnected == true
        }
    }
}
