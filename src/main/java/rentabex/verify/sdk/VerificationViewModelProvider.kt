package rentabex.verify.sdk

import viewmodel.VerificationViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/**
 * Resolves the view model from the component's own scope when it has one, otherwise from the root
 * scope.
 */
class VerificationViewModelProvider(private val component: KoinComponent) : () -> VerificationViewModel {
    override fun invoke(): VerificationViewModel {
        return if (component is KoinScopeComponent) {
            component.scope.get<VerificationViewModel>()
        } else {
            component.koin.scopeRegistry.rootScope.get<VerificationViewModel>()
        }
    }
}
