package com.fenrerex.displaywebview

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.DisplayServerStub

/**
 * The start: runs the app in its host, Robolectric, as a new user would, against the display
 * server stand-in (or the server given with -Dserver=), and prints each screen that comes up.
 * Not a test: `mvn -B -q test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val stub = DisplayServerStub(0)
        try {
            val server = System.getProperty("server") ?: stub.url()
            val app = RuntimeEnvironment.getApplication()
            val display = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            show(display.get())

            val settings = launch(shadowOf(display.get()).nextStartedActivity)
            show(settings.get())
            settings.get().findViewById<EditText>(R.id.serverUrlInput).setText(server)
            println("> typed $server into the address field and pressed Save")
            settings.get().findViewById<View>(R.id.saveButton).performClick()

            // From here on the host's WebView reports each page load to the app's client.
            shadowOf(display.get().findViewById<WebView>(R.id.webView)).performSuccessfulPageLoadClientCallbacks()
            display.pause().resume()
            show(display.get())
        } finally {
            stub.stop()
        }
    }

    private fun launch(intent: Intent): ActivityController<out Activity> {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup()
    }

    private fun show(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        println("=== ${activity.javaClass.simpleName}")
        fun walk(view: View) {
            if (!view.isShown) return
            when (view) {
                is WebView -> println("  WebView loaded ${shadowOf(view).lastLoadedUrl}")
                is EditText -> println("  [${view.hint}] ${view.text}")
                is Button -> println("  (${view.text})")
                is TextView -> if (view.text.isNotBlank()) println("  ${view.text}")
                is ViewGroup -> for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(activity.window.decorView)
    }
}
