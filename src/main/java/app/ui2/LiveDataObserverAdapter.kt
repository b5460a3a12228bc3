/*
 * Wraps a Kotlin function as a LiveData Observer and forwards each value to that function.
 */
package app.ui2

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Observer that forwards every change to [function].
 *
 * Two adapters are equal when they wrap the same function.
 *
 * @param function Function to be called when the observed LiveData changes
 */
class LiveDataObserverAdapter<T>(val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equality depends only on the wrapped function, so two adapters built around the same
     * function compare equal. hashCode uses the same function to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && function == other.functionDelegate

    override fun hashCode(): Int = function.hashCode()
}
