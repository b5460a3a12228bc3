package app.cardreader

import android.Manifest

/** Told the outcome of a permission request that ActivityCallbackRegistrar made for it. */
interface PermissionResultCallback {
    /** The permissions this callback asks for: the camera, unless it says otherwise. */
    val permissions: List<String> get() = listOf(Manifest.permission.CAMERA)

    fun onResult(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>)
}
