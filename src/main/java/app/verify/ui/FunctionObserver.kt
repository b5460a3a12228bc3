/*
 * Adapts a Kotlin function into a LiveData Observer and exposes that function through
 * FunctionAdapter, so wrappers around equal functions compare and hash alike.
 */
package app.verify.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * FunctionObserver is an [Observer] implementation that delegates the onChanged callback to a
 * provided [function].
 *
 * Two observers are equal when they wrap equal functions.
 *
 * @param T The type of LiveData value.
 *
 * @param function The function to execute as the observer logic.
 */
class FunctionObserver<T>(
    private val function: (T) -> Unit,
) : Observer<T>, FunctionAdapter {
    override fun onChanged(t: T) {
        function(t)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Any Observer that is also a FunctionAdapter with an equal delegate matches, not only another
     * FunctionObserver. hashCode follows the function to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && function == other.functionDelegate

    override fun hashCode(): Int = function.hashCode()
}
