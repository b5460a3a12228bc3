package app.cardreader

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicInteger

/** Receives the outcome of a permission request made through ActivityCallbackRegistrar. */
interface PermissionResultCallback {
    /** The permissions the callback asks for; the camera unless it says otherwise. */
    val permissions: List<String> get() = listOf(Manifest.permission.CAMERA)

    fun onResult(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>)
}

/**
 * Asks for a callback's permissions and reports the answer to it. It registers with the activity's
 * result registry, so it can be called at any point of the activity's life; when every permission
 * is already granted it reports at once, without asking.
 */
object ActivityCallbackRegistrar {
    private val requests = AtomicInteger()

    fun register(activity: FragmentActivity, callback: PermissionResultCallback) {
        val permissions = callback.permissions
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            callback.onResult(true, permissions, emptyList())
            return
        }
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
            "permissions#${requests.incrementAndGet()}",
            ActivityResultContracts.RequestMultiplePermissions()
        ) { answer ->
            launcher.unregister()
            val granted = permissions.filter { answer[it] == true }
            callback.onResult(granted.size == permissions.size, granted, permissions - granted.toSet())
        }
        launcher.launch(permissions.toTypedArray())
    }
}
