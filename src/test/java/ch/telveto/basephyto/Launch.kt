/*
 * Boots MainActivity through its full lifecycle, then fires the page-finished callback by hand,
 * since Robolectric's WebView loads nothing itself.
 */
package ch.telveto.basephyto

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app under Robolectric, its Android host here (the README's start command): the
 * activity's lifecycle, then the page load the WebView reports, printing what the WebView was given.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        // Sends android.util.Log output to the console so the app's logging shows in the run.
        ShadowLog.stream = System.out
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView
        val shadow = shadowOf(webView)
        println("Loaded: ${shadow.lastLoadedUrl}")
        shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
        println("Evaluated last: ${shadow.lastEvaluatedJavascript}")
    }
}
