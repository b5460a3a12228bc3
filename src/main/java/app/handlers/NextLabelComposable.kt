/*
 * Shows the localized "next" label as centred, medium-weight 16sp text. It uses the loaded font
 * family and takes the theme's background colour code as its text colour.
 */
package app.handlers

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.location.AppColors
import app.theme.ColorParser
import style.FontLoader
import rentabex.verify.sdkNew.R

@Composable
fun ColumnScope.NextLabelComposable() {
    // With fillMaxWidth, TextAlign.Center centres the text across the whole column width. The 16dp
    // vertical padding sets the label's height around the text.
    Text(
        text = stringResource(id = R.string.next),
        color = Color(ColorParser.parse(AppColors.colorTheme.backgroundColorCode)),
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontLoader.load(),
        modifier = Modifier
            .padding(vertical = 16.dp)
            .fillMaxWidth(),
        textAlign = TextAlign.Center
    )
}
