/*
 * Starts a location lookup by registering, for the activity, a LocationPermissionCallback that
 * reports through the given callback.
 */
package app.location

import androidx.fragment.app.FragmentActivity
import app.cardreader.ActivityCallbackRegistrar

object LocationHelper {

    fun requestLocation(
        activity: FragmentActivity,
        callback: LocationResultCallback
    ) {
        ActivityCallbackRegistrar.register(activity, LocationPermissionCallback(activity, callback))
    }

}
