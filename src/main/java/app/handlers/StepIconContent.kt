/*
 * Draws an instruction step's drawable resource as a full-size image inside a Column.
 */
package app.handlers

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import app.ui2.InstructionStep

@Composable
fun ColumnScope.StepIconContent(stepItem: InstructionStep) {
    // ContentScale.Inside keeps the aspect ratio and only scales the image down, never up, to fit
    // the filled area.
    Image(
        painter = painterResource(id = stepItem.resourceId),
        contentDescription = "Step icon",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Inside
    )
}
