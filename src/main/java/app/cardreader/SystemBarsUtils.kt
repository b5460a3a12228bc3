/*
 * Edge-to-edge helpers that color or clear the system bars and choose status-bar icon appearance
 * from a color's luminance. They also install insets listeners that turn system-bar insets into
 * padding or margins on chosen sides. Transparency and decor-fitting changes run only on API 35 or
 * later. Icon appearance uses WindowInsetsController from API 30 and legacy visibility flags below
 * that.
 */
package app.cardreader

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
import app.theme.ColorParser
import app.location.AppColors

/**
 * Left and right padding are set to zero.
 */
fun ViewGroup.applySystemBarPadding() = setPaddingInsetsListener(true, true, false, false)

fun padViewForInsets(
    top: Boolean,
    bottom: Boolean,
    left: Boolean,
    right: Boolean,
    view: View,
    windowInsetsCompat: WindowInsetsCompat,
): WindowInsetsCompat {
    val insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars())
    // Sides that are not chosen get zero, which replaces any padding the view already had.
    view.setPadding(
        if (left) insets.left else 0,
        if (top) insets.top else 0,
        if (right) insets.right else 0,
        if (bottom) insets.bottom else 0
    )
    // The insets are returned unchanged rather than consumed.
    return windowInsetsCompat
}

fun marginViewForInsets(
    top: Boolean,
    bottom: Boolean,
    left: Boolean,
    right: Boolean,
    view: View,
    windowInsetsCompat: WindowInsetsCompat,
): WindowInsetsCompat {
    val insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars())
    // Check if the view has a ViewGroup.MarginLayoutParams (e.g., LinearLayout.LayoutParams)
    val params = view.layoutParams
    // Views without margin params are left untouched. Sides that are not chosen keep their current
    // margins, unlike padViewForInsets, which zeroes them.
    if (params is ViewGroup.MarginLayoutParams) {
        params.setMargins(
            if (left) insets.left else params.leftMargin,
            if (top) insets.top else params.topMargin,
            if (right) insets.right else params.rightMargin,
            if (bottom) insets.bottom else params.bottomMargin
        )
        // Reassigning layoutParams requests a new layout, so the new margins take effect.
        view.layoutParams = params
    }
    return windowInsetsCompat
}

// Status Bar

fun Activity.enableEdgeToEdgeIfAttached() {
    // Does nothing when the activity has no window.
    window?.run { makeBarsTransparent() }
}

fun Activity.setStatusBarColor(color: Int) {
    // Below API 23 nothing is changed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // On API 35 or later the window also stops fitting system windows, and both branches
            // then set the color and icons.
            if (Build.VERSION.SDK_INT >= 35){
                setDecorFitsSystemWindows(false)
                statusBarColor = color
                // Luminance above 0.5 counts as a light background, for example 1.0 for white and
                // 0.0 for black.
                val iconsDark = Color(color).luminance() > 0.5f
                setLightStatusBarIcons(iconsDark)
            }
            else{
                statusBarColor = color
                val iconsDark = Color(color).luminance() > 0.5f
                setLightStatusBarIcons(iconsDark)
            }
        }
    }
}

fun Activity.setLightStatusBarIcons(lightBackground: Boolean) {
    window?.apply {
        val decorView = decorView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The mask limits the change to the light-status-bar bit and leaves other appearance
            // bits alone.
            insetsController?.setSystemBarsAppearance(
                if (lightBackground) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            // Below API 30 the legacy flag is ORed in or masked out, and other visibility bits are
            // kept.
            decorView.systemUiVisibility =
                if (lightBackground) decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                else decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}

fun Activity.makeBarsTransparent() {
    // Earlier API levels are left unchanged.
    if (Build.VERSION.SDK_INT >= 35) {
        window?.apply {
            setDecorFitsSystemWindows(false)
            statusBarColor = android.graphics.Color.TRANSPARENT
            navigationBarColor = android.graphics.Color.TRANSPARENT
            // The icon shade follows the theme's background color, because the bar itself is
            // transparent.
            val color = Color(ColorParser.parse(AppColors.colorTheme.backgroundColorCode)).luminance() > 0.5f
            setLightStatusBarIcons(color)
        }
    }
}

fun ViewGroup.setPaddingInsetsListener(
    top: Boolean,
    bottom: Boolean,
    left: Boolean,
    right: Boolean
) {
    // Replaces any insets listener already set on this view, and the captured side flags apply on
    // every insets pass.
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, windowInsets ->
        padViewForInsets(
            top,
            bottom,
            left,
            right,
            v,
            windowInsets
        )
    }
}

/**
 * Works like setPaddingInsetsListener, but writes margins through marginViewForInsets.
 */
fun RelativeLayout.setMarginInsetsListener(
    top: Boolean,
    bottom: Boolean,
    left: Boolean,
    right: Boolean
) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, windowInsets ->
        marginViewForInsets(
            top,
            bottom,
            left,
            right,
            v,
            windowInsets
        )
    }
}

fun Activity.enableEdgeToEdge() {
    if (Build.VERSION.SDK_INT >= 35) {
        // Without a window, the work goes through runOnUiThread to enableEdgeToEdgeIfAttached,
        // which does nothing if the window is still null.
        if (window == null){
            runOnUiThread { enableEdgeToEdgeIfAttached()  }
            return
        }
        makeBarsTransparent()
    }
}
