/*
 * The SDK's first screen. On creation it registers a handler for the permission result. It also
 * defines three composables: a theme that colours the screen from the SDK's primary colour and
 * draws it edge to edge, a navigation host whose only destination is "instructions", and a centred
 * message for when the camera is refused.
 */
package rentabex.verify.sdk.ui

import android.os.Bundle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.cardreader.ActivityCallbackRegistrar
import app.handlers.PermissionResultListener
import app.location.AppColors
import app.theme.ColorParser
import app.ui.makeEdgeToEdge
import app.ui2.AppNavigationComposable
import rentabex.verify.sdkNew.R

/**
 * The SDK's first screen: it asks for the camera, then shows the instruction steps, whose Next
 * starts the first enabled step; without the camera it says so.
 */
class MainScreen : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs first so BaseActivity registers the network callback and sets isNetworkAvailable
        // before anything below.
        super.onCreate(savedInstanceState)
        ActivityCallbackRegistrar.register(this, PermissionResultListener(this))
    }

    /** The SDK's colours, drawn edge to edge on [activity]. */
    @Composable
    fun ScreenTheme(activity: MainScreen, content: @Composable () -> Unit) {
        // SideEffect runs after every successful composition, so the edge-to-edge setup is applied
        // again each time the theme recomposes.
        SideEffect { activity.makeEdgeToEdge() }
        // Only primary is overridden; every other colour keeps the lightColorScheme default.
        MaterialTheme(
            colorScheme = lightColorScheme(primary = Color(ColorParser.parse(AppColors.colorTheme.primaryColorCode))),
            content = content,
        )
    }

    @Composable
    fun MainContent() {
        // Keeps the same controller and back stack across recompositions.
        val navController = rememberNavController()
        // startDestination must match a route declared in this builder, and "instructions" is the
        // only one.
        NavHost(navController, startDestination = "instructions") {
            // The destination's content comes from AppNavigationComposable, built with this same
            // controller so it can navigate from here.
            composable("instructions", content = AppNavigationComposable(navController).content)
        }
    }

    @Composable
    fun PermissionDeniedContent() {
        // fillMaxSize with Center places the message in the middle of the whole screen.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.camera_permission_denied))
        }
    }
}
