/*
 * Holds a navigation destination's composable content, which renders InstructionScreen with the
 * given controller and ignores the back stack entry.
 */
package app.ui2

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AppNavigationComposable(
    private val navController: NavHostController
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        InstructionScreen(navController)
    }
}
