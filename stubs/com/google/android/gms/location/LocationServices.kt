// Stand-in for Play services' fused location (LocationServices, FusedLocationProviderClient and
// Priority), whose real client talks only to the Google Play services app on a device. It answers
// from Android's own LocationManager: the GPS provider's last fix, null when there is none.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(private val context: Context) {
    /**
     * Ignores priority and token, returning a completed task with a cached fix; Play services
     * computes a fresh location.
     */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken): Task<Location?> {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
    }
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
