/*
 * Robolectric tests of MainActivity's start-up, lifecycle and back-button hooks and of its asset
 * injection, each checked through the last URL or script the shadow WebView received.
 */
package ch.telveto.basephyto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = shadowOf(activity.webView)

    @Test
    fun startLoadsTheWebAppWithTheBridge() {
        assertEquals("file:///android_asset/index-app.html", webView.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(webView.getJavascriptInterface("AppDevice") is JsPluginDeviceInterface)
    }

    @Test
    fun lifecycleIsToldToThePage() {
        controller.pause()
        assertEquals("App.appPause();", webView.lastEvaluatedJavascript)
        // Stopping and restarting fires onRestart, whose notice replaces the pause one as the last
        // evaluated script.
        controller.stop().restart()
        assertEquals("App.appRestart();", webView.lastEvaluatedJavascript)
    }

    @Test
    fun backButtonGoesToThePage() {
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Basephyto.backButtonView();", webView.lastEvaluatedJavascript)
        // The back press is handed to the page instead of closing the activity.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun pageReadyInjectsTheFragmentAndTheScript() {
        webView.webViewClient.onPageFinished(activity.webView, webView.lastLoadedUrl)
        val appJs = activity.assets.open("js/app.js").bufferedReader().readText()
        // app.js runs wrapped in an immediately invoked function, so its top-level names stay out
        // of the page's global scope.
        assertEquals("(function() { $appJs })();", webView.lastEvaluatedJavascript)

        activity.injectHTMLFragment(activity, "fragment-app", "app-main", activity.webView)
        val html = activity.assets.open("fragment-app.html").bufferedReader().readText()
        val literal = webView.lastEvaluatedJavascript
            .substringAfter("document.getElementById('app-main').innerHTML = '").substringBefore("';\n")
        // No raw newline may remain, and every quote must follow a backslash, or it would end the
        // single-quoted literal early; a file line reading it's must appear as it\'s.
        assertFalse(literal.contains('\n') || Regex("(^|[^\\\\])'").containsMatchIn(literal))
        // Dropping each escaping backslash must give back the fragment file with its newlines
        // removed.
        assertEquals(html.replace("\n", ""), Regex("\\\\(.)").replace(literal, "$1"))
    }

    @Test
    fun missingAssetsEvaluateNothing() {
        activity.injectJSFile(activity, "missing", activity.webView)
        activity.injectHTMLFragment(activity, "missing", "app-main", activity.webView, "forms")
        // Asset names that do not exist make both injectors evaluate nothing instead of failing.
        assertNull(webView.lastEvaluatedJavascript)
    }

    @Test
    fun startPageScriptsAreInTheAssets() {
        val page = activity.assets.open("index-app.html").bufferedReader().readText()
        val scripts = Regex("<script src=\"([^\"]+)\"").findAll(page).map { it.groupValues[1] }.toList()
        assertTrue(scripts.contains("js/jquery.min.js"))
        // Opening each referenced script fails the test if that asset is missing.
        scripts.forEach { activity.assets.open(it).close() }
    }
}
