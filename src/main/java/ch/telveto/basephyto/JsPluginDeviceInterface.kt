/*
 * Exposes MainActivity's device jobs to page script. The four void calls queue their job on the UI
 * thread and return before it runs. The two getters answer directly on the calling thread, because
 * their string must go back to the page as the call's result.
 */
package ch.telveto.basephyto

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * The page's bridge "AppDevice": each method hands on to the MainActivity job of the same name.
 * The WebView calls it on a background thread, so the jobs that touch the WebView or ask for the
 * permission run on the UI thread.
 */
class JsPluginDeviceInterface(private val context: Context, private val activity: MainActivity) {

    @JavascriptInterface
    fun startGeo() {
        activity.runOnUiThread { activity.startGeo() }
    }

    @JavascriptInterface
    fun geo(callback: String) {
        activity.runOnUiThread { activity.geo(callback) }
    }

    @JavascriptInterface
    fun openLoader() {
        activity.runOnUiThread { activity.openLoader() }
    }

    @JavascriptInterface
    fun closeLoader() {
        activity.runOnUiThread { activity.closeLoader() }
    }

    @JavascriptInterface
    fun getUniqueAppIdentifier(): String = activity.getUniqueAppIdentifier(context)

    @JavascriptInterface
    fun getAppVersionShort(): String = activity.getAppVersionShort(context)
}
