package app.location

/** Receives a location lookup's result; a denied or failed lookup reports ("", 0.0, 0.0). */
interface LocationResultCallback {
    fun onResult(address: String, latitude: Double, longitude: Double)
}

/** Carries the callback of one location lookup to where the location arrives. */
class LocationCallbackWrapper(var target: LocationResultCallback?)
