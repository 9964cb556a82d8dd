package com.fenrerex.displaywebview

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.net.ServerSocket
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.DisplayServerStub

/** Runs the main looper until [done] holds, while the app's background HTTP threads finish. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
fun Activity.click(id: Int) = findViewById<View>(id).performClick()
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** An address where nothing listens. */
fun closedPortUrl(): String = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }

/** Gives the device's active network internet access, as a connected phone has, or takes it away. */
fun setInternet(on: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** The display server stand-in on a free port, for each test, on a device with internet access. */
class StandIn : ExternalResource() {
    private lateinit var server: DisplayServerStub
    val url: String get() = server.url()

    override fun before() {
        setInternet(true)
        server = DisplayServerStub(0)
    }

    override fun after() = server.stop()
}
