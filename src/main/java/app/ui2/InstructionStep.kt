package app.ui2

import androidx.annotation.DrawableRes
import androidx.compose.foundation.lazy.LazyListScope

/** One step that the instruction screen shows: its title, picture and description. */
data class InstructionStep(val title: String, @DrawableRes val resourceId: Int, val description: String)

/** The instruction list's content: one StepListItem per step. */
fun StepItems(steps: List<InstructionStep>): LazyListScope.() -> Unit = {
    items(steps.size, contentType = MappedInvokeLambda(NullLambda, steps)) { index -> StepListItem(steps[index]) }
}
