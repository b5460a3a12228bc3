package rentabex.verify.sdk

import viewmodel.LocationClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/**
 * Resolves LocationClient from the component's own scope when it has one, otherwise from the root
 * scope.
 */
class ScanViewModelProvider(private val component: KoinComponent) : () -> LocationClient {
    override fun invoke(): LocationClient {
        return if (component is KoinScopeComponent) {
            component.scope.get<LocationClient>()
        } else {
            component.koin.scopeRegistry.rootScope.get<LocationClient>()
        }
    }
}
