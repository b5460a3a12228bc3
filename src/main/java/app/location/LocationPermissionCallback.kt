/*
 * Handles the fine and coarse location permission result and delivers an address with coordinates
 * to a LocationResultCallback. When both permissions are granted, it builds a LocationFinder that
 * wraps the callback. It answers at once from the last GPS fix, or else the last network fix, and
 * otherwise asks the finder for a fresh location. A refusal reports an empty address at 0.0, 0.0.
 */
package app.location

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.cardreader.LocationFinder
import app.cardreader.PermissionResultCallback

class LocationPermissionCallback(
    private val activity: FragmentActivity,
    private val callback: LocationResultCallback
) : PermissionResultCallback {
    override val permissions = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    override fun onResult(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) {
        if (allGranted) {
            LocationFinder(activity).also { finder ->
                val locationCallback = LocationCallbackWrapper(callback)
                finder.locationCallback = locationCallback
                // Fine location is checked again here. If it is missing, the method requests it
                // with code 1 and reports nothing itself.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    val location = finder.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        ?: finder.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (location != null) {
                        finder.getAddress(location).also {
                            // The report goes through the wrapper's target; a null target skips
                            // it.
                            finder.locationCallback?.target?.onResult(it, location.latitude, location.longitude)
                        }
                    } else {
                        finder.requestLocation(locationCallback)
                    }
                } else {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        1
                    )
                }
            }
        } else {
            callback.onResult("", 0.0, 0.0)
        }
    }
}
