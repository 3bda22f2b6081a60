/*
 * Robolectric tests drive the AppDevice bridge the way page script would. Each test then reads
 * what the shadow WebView last loaded or evaluated to see how the activity answered.
 */
package ch.telveto.basephyto

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class JsPluginDeviceInterfaceTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own set-up activity, WebView and
     * registered bridge.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = shadowOf(activity.webView)
    private val device = webView.getJavascriptInterface("AppDevice") as JsPluginDeviceInterface

    private fun geo() {
        device.geo("onGeo")
        // Runs whatever is queued on the main looper, so any work the geo job left pending has
        // finished before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun geoCallsThePageWithTheLocation() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.2; longitude = 6.1 }
        // Sets the GPS provider's last fix, which the stub fused client reads; the 46.2/6.1 fix is
        // expected back as the call onGeo(46.2,6.1);.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        geo()
        assertEquals("onGeo(46.2,6.1);", webView.lastEvaluatedJavascript)
    }

    @Test
    fun geoWithoutPermissionOrFix() {
        geo()
        assertEquals("javascript:Basephyto.geoNotPermitted();", webView.lastLoadedUrl)
        // With coarse permission but no fix simulated, the stub client yields null and nothing is
        // evaluated.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        geo()
        assertNull(webView.lastEvaluatedJavascript)
    }

    @Test
    fun startGeoAsksForThePermissionAndReportsARefusal() {
        device.startGeo()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        // Answers the recorded request with its own request code and a denial, as the system
        // would.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals("javascript:Basephyto.geoNotPermitted();", webView.lastLoadedUrl)
    }

    @Test
    fun loaderIsShownAndHidden() {
        // The test thread is the main thread, so runOnUiThread runs the job at once and no looper
        // idle is needed.
        device.openLoader()
        assertEquals("$('#bphy-loader').show();", webView.lastEvaluatedJavascript)
        device.closeLoader()
        assertEquals("$('#bphy-loader').hide();", webView.lastEvaluatedJavascript)
    }

    @Test
    fun deviceIdIsAStableUuid() {
        val id = device.getUniqueAppIdentifier()
        assertEquals(id, device.getUniqueAppIdentifier())
        assertEquals(id, UUID.fromString(id).toString())
    }

    @Test
    fun appVersionIsTheManifestVersionName() {
        assertEquals("1.0.000", device.getAppVersionShort())
    }
}
