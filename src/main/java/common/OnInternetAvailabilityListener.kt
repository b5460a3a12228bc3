package common

/** Told when the network comes back after the no-internet monitor saw it go. */
interface OnInternetAvailabilityListener {
    fun onInternetAvailable()
}
