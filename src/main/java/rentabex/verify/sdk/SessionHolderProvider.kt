package rentabex.verify.sdk

import viewmodel.SessionHolder
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/**
 * Resolves SessionHolder from the component's own scope when it has one, otherwise from the root
 * scope.
 */
class SessionHolderProvider(private val component: KoinComponent) : () -> SessionHolder {
    override fun invoke(): SessionHolder {
        return if (component is KoinScopeComponent) {
            component.scope.get<SessionHolder>()
        } else {
            component.getKoin().scopeRegistry.rootScope.get<SessionHolder>()
        }
    }
}
