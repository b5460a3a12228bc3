/*
 * Draws the back drawable as a Material 3 icon, tinted with the theme's primary colour code after
 * it is parsed into a Compose Color.
 */
package app.handlers

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import app.location.AppColors
import app.theme.ColorParser
import rentabex.verify.sdkNew.R

@Composable
fun BackArrowIconComposable() {
    Icon(
        painter = painterResource(R.drawable.back),
        contentDescription = "Back Arrow",
        tint = Color(ColorParser.parse(AppColors.colorTheme.primaryColorCode))
    )
}
