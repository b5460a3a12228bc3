/*
 * Extension helpers that fit activity windows and views around the system bars. On Android 15 and
 * later, makeEdgeToEdge lets content draw behind transparent bars. The inset listeners then push a
 * view's padding or margins clear of those bars. Status-bar icon contrast is chosen from a
 * colour's luminance and applied by setLightStatusBars, through the insets controller or through
 * the older visibility flags.
 */
package app.ui

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.location.AppColors
import app.theme.ColorParser

fun ViewGroup.applySystemBarsPadding() {
    // Pads only the top and bottom, so content clears the status and navigation bars while the
    // side edges stay as they are.
    installPaddingListener(true, true, false, false)
}

fun ViewGroup.installPaddingListener(
    applyTop: Boolean,
    applyBottom: Boolean,
    applyLeft: Boolean,
    applyRight: Boolean
) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->

        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

        // Unselected sides get 0, overwriting any earlier padding; the insets are returned
        // unconsumed so children still receive them.
        val top = if (applyTop) systemBars.top else 0
        val bottom = if (applyBottom) systemBars.bottom else 0
        val left = if (applyLeft) systemBars.left else 0
        val right = if (applyRight) systemBars.right else 0

        v.setPadding(left, top, right, bottom)
        insets
    }
}

fun RelativeLayout.installMarginListener(
    applyTop: Boolean,
    applyBottom: Boolean,
    applyLeft: Boolean,
    applyRight: Boolean
) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->

        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val lp = v.layoutParams

        if (lp is ViewGroup.MarginLayoutParams) {

            // Unselected sides keep their current margin, and a view whose params are not
            // MarginLayoutParams is left unchanged.
            val top = if (applyTop) systemBars.top else lp.topMargin
            val bottom = if (applyBottom) systemBars.bottom else lp.bottomMargin
            val left = if (applyLeft) systemBars.left else lp.leftMargin
            val right = if (applyRight) systemBars.right else lp.rightMargin

            lp.setMargins(left, top, right, bottom)
            v.layoutParams = lp
        }

        insets
    }
}

fun Activity.makeEdgeToEdge() {

    // Below Android 15 nothing changes. A null window triggers a retry posted to the UI thread,
    // and that retry does nothing if the window is still null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

        if (window == null) {
            runOnUiThread { this.edgeToEdgeIfWindowReady() }
            return
        }

        this.applyTransparentEdgeToEdge()
    }
}

private fun Activity.edgeToEdgeIfWindowReady() {
    if (window != null) {
        applyTransparentEdgeToEdge()
    }
}

fun Activity.applyTransparentEdgeToEdge() {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

        window?.let { win ->
            win.setDecorFitsSystemWindows(false)
            win.statusBarColor = android.graphics.Color.TRANSPARENT
            win.navigationBarColor = android.graphics.Color.TRANSPARENT

            val bgColor = ColorParser.parse(AppColors.colorTheme.secondaryColorCode)
            // Icons follow the theme's secondary colour, not the transparent bar: luminance above
            // 0.5 (white, 1.0) asks for dark icons, and black (0.0) gives light ones.
            val isLight = Color(bgColor).luminance() > 0.5f

            setLightStatusBars(this, isLight)
        }
    }
}

fun Activity.setStatusBarColorAndAppearance(color: Int?) {

    // Does nothing below Android 6 or without a window; on Android 15 and later the decor also
    // stops fitting system windows.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

        val win = window ?: return

        // Always enforce status bar drawing
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            // Android 15+
            win.setDecorFitsSystemWindows(false)
            win.statusBarColor = color!!

            val isLight = Color(color).luminance() > 0.5f
            setLightStatusBars(this, isLight)

        } else {

            // Android 6 - 14
            win.statusBarColor = color!!

            val isLight = Color(color).luminance() > 0.5f
            setLightStatusBars(this, isLight)
        }
    }
}

fun setLightStatusBars(activity: Activity, isLight: Boolean) {

    val window = activity.window ?: return
    val decor = window.decorView

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

        val controller = window.insetsController
        // The mask limits the change to the light-status-bar bit, so other appearance flags stay
        // as they are.
        controller?.setSystemBarsAppearance(
            if (isLight) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )

    } else {

        var flags = decor.systemUiVisibility

        // Older releases set or clear only the light-status-bar bit within the existing flags.
        flags = if (isLight) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }

        decor.systemUiVisibility = flags
    }
}
