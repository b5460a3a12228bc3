/*
 * Resolves a DocumentVerificationViewModel from the given component's Koin scope on each call,
 * with no qualifier or parameters.
 */
package app.ui2

import android.content.ComponentCallbacks
import app.verify.ui.DocumentVerificationViewModel
import org.koin.android.ext.android.getKoinScope

class ViewModelLazyInit(
    private val callbacks: ComponentCallbacks
) : Function0<Any?> {
    override fun invoke(): Any {
        return callbacks.getKoinScope().get<DocumentVerificationViewModel>(qualifier = null, parameters = null)
    }
}
