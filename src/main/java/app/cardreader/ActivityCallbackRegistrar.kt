package app.cardreader

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Asks the user for a callback's permissions and reports the outcome to it. The request is
 * registered with the activity's result registry, so it can be made at any point of the
 * activity's life; permissions that are all held already are reported at once.
 */
object ActivityCallbackRegistrar {
    private var requests = 0

    fun register(activity: FragmentActivity, callback: PermissionResultCallback) {
        val permissions = callback.permissions
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            callback.onResult(true, permissions, emptyList())
            return
        }
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
            "permissions#${requests++}", ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            launcher.unregister()
            val granted = results.filterValues { it }.keys.toList()
            val denied = results.filterValues { !it }.keys.toList()
            callback.onResult(denied.isEmpty(), granted, denied)
        }
        launcher.launch(permissions.toTypedArray())
    }
}
