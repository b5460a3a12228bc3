/*
 * Replaces the screen's Compose content once the permission result arrives. When all camera
 * permissions are granted, it shows the themed main content; otherwise it shows the
 * denied-permission content and a long toast listing the denied permissions.
 */
package app.handlers

import android.widget.Toast
import androidx.activity.compose.setContent
import app.cardreader.PermissionResultCallback
import rentabex.verify.sdk.ui.MainScreen

class PermissionResultListener(
    private val screen: MainScreen
) : PermissionResultCallback {
    override fun onResult(
        allCameraGranted: Boolean,
        grantedList: List<String>,
        deniedList: List<String>
    ) {
        // setContent replaces whatever content the screen showed before.
        screen.setContent {
            if (allCameraGranted) {
                screen.ScreenTheme(activity = screen) {
                    screen.MainContent()
                }
            } else {
                screen.PermissionDeniedContent()
                Toast.makeText(
                    screen,
                    "These permissions are denied: $deniedList", Toast.LENGTH_LONG
                ).show()
            }
        }
    }

}
