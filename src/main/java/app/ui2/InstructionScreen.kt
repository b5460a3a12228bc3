/*
 * Builds the instruction screen from configuration flags and lays it out with a header, a
 * scrolling list of steps and a continue button. InstructionScreen always adds the scan step, then
 * adds the tap and smile steps only when their flags are set, and passes the list to
 * InstructionPreview. InstructionPreview draws the layout, hands each step to StepListItem through
 * StepItems, and wires the two actions. The back button finishes the hosting Activity, and the
 * continue button calls navController.NavigateNext(). For example, with tapEnabled false and only
 * smileFallbackEnabled true, the screen shows two steps: scan, then smile.
 */
package app.ui2

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import app.handlers.BackArrowIconComposable
import app.handlers.NextLabelComposable
import app.handlers.StepIconContent
import app.location.AppColors
import app.theme.ColorParser
import style.FontLoader
import rentabex.verify.sdkNew.R

// Instruction Screen composable for displaying a series of instructional steps
// navController navigation controller for screen transitions
/**
 * Primary composable for the instruction screen.
 *
 * Displays a list of dynamic instructional steps and handles navigation. Supports
 * dynamic content based on configuration parameters.
 *
 * @param navController Controller for handling navigation between screens
 */
@Composable
fun InstructionScreen(navController: NavController) {
    // Current context, used to close the screen on back
    val context = LocalContext.current

    // Build the list of instruction steps according to provided settings
    val instructionSteps = buildList {
        // Step 1: Scan ID (always included)
        add(
            InstructionStep(
                title = stringResource(R.string.scan),
                resourceId = R.drawable.step1,
                description = stringResource(R.string.scan_desc)
            )
        )

        // Step 2: Tap (optional)
        if (AppColors.isNfcScanningEnabled) {
            // The list keeps the order in which steps are added, so when the tap step is present
            // it always sits between the scan step and the smile step.
            add(
                InstructionStep(
                    title = stringResource(R.string.tap),
                    resourceId = R.drawable.step2,
                    description = stringResource(R.string.tap_desc)
                )
            )
        }

        // Step 3: Smile (included when either smile flag is set)
        if (AppColors.isActiveLivenessEnabled || AppColors.isPassiveLivenessEnabled) {
            // Either flag is enough to add the smile step. When both flags are false, the list
            // holds only the scan step, or the scan and tap steps.
            add(
                InstructionStep(
                    title = stringResource(R.string.smile),
                    resourceId = R.drawable.step3,
                    description = stringResource(R.string.smile_desc)
                )
            )
        }
    }

    // Main UI presentation with instruction steps
    InstructionPreview(
        steps = instructionSteps,
        navController = navController,
        onBackClick = { (context as? Activity)?.finish() }
    )
}

/**
 * Core UI composable that presents the instruction screen layout.
 *
 * Organizes the UI with a back button, scrollable instruction steps list,
 * and a continue button.
 *
 * @param steps List of instruction steps to display
 * @param navController Navigation controller for screen transitions
 * @param onBackClick Handler for the back button press action
 */
@Composable
fun InstructionPreview(
    steps: List<InstructionStep>,
    navController: NavController,
    onBackClick: () -> Unit
) {
    // The safe cast only succeeds when LocalContext is the Activity itself. A context that merely
    // wraps an Activity fails the cast, so nothing below is composed, including the SideEffect.
    val context = LocalContext.current
    // Nothing is shown when the context is not an Activity
    val activity = context as? Activity ?: return
    // SideEffect runs after every successful composition of this function, not just the first one.
    // This means StatusBarColorAction(activity) runs again on each recomposition.
    SideEffect {
        StatusBarColorAction(activity)()
    }


    // Main container with background color from palette with system padding
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = Color(ColorParser.parse(AppColors.colorTheme.backgroundColorCode)))
            .windowInsetsPadding(WindowInsets.systemBars),
        contentAlignment = Alignment.TopStart
    ) {
        // Vertical layout for screen content
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header row with back button and title
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 5.dp,
                        top = 10.dp,
                        end = 25.dp
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = onBackClick,
                    content = { BackArrowIconComposable() },
                )
                // Modifier.weight(4f) is the only weighted child in the row, so the title takes
                // all the width left after the icon button and the 25dp end padding.
                // TextAlign.Center centres the text within that remaining space, not across the
                // whole screen.
                Text(
                    text = stringResource(id = R.string.verification_steps),
                    modifier = Modifier.weight(4f),
                    color = Color(ColorParser.parse("#000000")),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontLoader.load(),
                    textAlign = TextAlign.Center
                )

            }

            // Spacing, then the list of instruction steps
            Spacer(modifier = Modifier.height(8.dp))

            // Modifier.weight(1f) gives the list all the height left between the header and
            // NextButton. This keeps the button at the bottom while the steps scroll inside the
            // list.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(20.dp),
                content = StepItems(steps)
            )

            // Primary action button
            NextButton(
                onNextClick = { navController.NavigateNext() }
            )
        }
    }
}

/**
 * Row composable showing a single instruction step with icon and text.
 *
 * @param step Step whose title and description are shown
 */
@Composable
fun StepListItem(step: InstructionStep) {
    val title = step.title
    val description = step.description
    // The card is sized to 85dp before its 8dp top padding is applied, so the drawn card is 85dp
    // wide but only 77dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Step icon in a rounded container
        Card(
            content = { StepIconContent(step) },
            modifier = Modifier
                .size(85.dp)
                .padding(top = 8.dp),
            shape = RoundedCornerShape(6.dp),
            colors = CardDefaults.cardColors(
                containerColor = colorResource(R.color.step_bg_color)
            )
        )

        // This 8dp spacer and the column's 8dp start padding together give a 16dp gap between the
        // icon card and the text.
        Spacer(modifier = Modifier.width(8.dp))

        // Text content in a column with vertical centering
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // Step title
            Text(
                text = title,
                color = colorResource(R.color.step_header),
                fontWeight = FontWeight.Medium,
                fontFamily = FontLoader.load()
            )

            // Step description
            Text(
                text = description,
                color = Color(ColorParser.parse("#000000")),
                fontWeight = FontWeight.Medium,
                fontFamily = FontLoader.load()
            )
        }
    }
}

// Button that moves on to the next screen
@Composable
fun NextButton(onNextClick: () -> Unit) {
    // This overload of Card takes onClick, so the whole card acts as the button. Its 16dp padding
    // is applied after fillMaxWidth, which insets it from the screen edges. Its fill colour is
    // parsed from the palette's buttonColor.
    Card(
        onClick = onNextClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        shape = RoundedCornerShape(6.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(ColorParser.parse(AppColors.colorTheme.primaryColorCode))

        ),
        content = { NextLabelComposable() }
    )
}
