package app.cardreader

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import app.location.LocationCallbackWrapper

/** Finds the device's location and its address, for the callback it is given. */
class LocationFinder(private val context: Context) {
    var locationCallback: LocationCallbackWrapper? = null
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The first address line of [location], or "" when none is known. */
    @Suppress("DEPRECATION")
    fun getAddress(location: Location): String =
        runCatching { Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()?.getAddressLine(0) }
            .getOrNull() ?: ""

    /** Asks the GPS (else the network) provider for one fresh location and reports it to [callback]. */
    @SuppressLint("MissingPermission")
    fun requestLocation(callback: LocationCallbackWrapper) {
        val provider = if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER
        else LocationManager.NETWORK_PROVIDER
        locationManager.requestLocationUpdates(provider, 0L, 0f, object : LocationListener {
            override fun onLocationChanged(location: Location) {
                locationManager.removeUpdates(this)
                callback.target?.onResult(getAddress(location), location.latitude, location.longitude)
            }
        }, Looper.getMainLooper())
    }
}
