/*
 * Picks which Koin scope supplies the `DocumentViewModel`: a `KoinScopeComponent` uses its own
 * scope, and any other component falls back to the Koin root scope.
 */
package rentabex.verify.sdk

import viewmodel.DocumentViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

class VerificationViewModelProvider(private val component: KoinComponent) : () -> DocumentViewModel {
    override fun invoke(): DocumentViewModel {
        return if (component is KoinScopeComponent) {
            component.scope.get<DocumentViewModel>()
        } else {
            component.getKoin().scopeRegistry.rootScope.get<DocumentViewModel>()
        }
    }
}
