/*
 * Resolves a DocumentVerificationViewModel from the given component's Koin scope on each call,
 * with no qualifier or parameters.
 */
package app.ui2

import android.content.ComponentCallbacks
import viewmodel.DocumentVerificationViewModel
import org.koin.android.ext.android.getKoinScope

class ViewModelLazyInit(
    private val callbacks: ComponentCallbacks
) : () -> DocumentVerificationViewModel {
    override fun invoke(): DocumentVerificationViewModel {
        return callbacks.getKoinScope().get<DocumentVerificationViewModel>(qualifier = null, parameters = null)
    }
}
