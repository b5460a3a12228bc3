package example

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.awaitMain
import rentabex.verify.sdk.model.AuthCallback
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.ExtraData
import rentabex.verify.sdk.model.VerifySdkEnvironment
import rentabex.verify.sdk.startStubServer

/**
 * The example host app (not a test: its name keeps it out of the test run). It does a host app's
 * part against the stub server and prints what comes back:
 *     mvn -B test -Dtest=ExampleHostApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostApp {
    @Test
    fun run() = startStubServer().use { server ->
        println("stub server at ${server.baseUrl}")
        val sdk = VerifySDKManager.getInstance()
        sdk.setEnvironment(VerifySdkEnvironment.SANDBOX)
        sdk.setCallback { step -> println("onSDKExit($step)") }
        var initialized = false
        sdk.initialize("demo-sdk-key", "demo-sdk-secret", "en", ExtraData(mapOf("customerId" to "42")), AuthCallback { result, message ->
            println("initializeResponse($result, $message)")
            initialized = true
        })
        awaitMain { initialized }
        sdk.verify(DocumentType.E_PASSPORT) { result -> println("verify callback: $result") }
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        println("verify started ${started?.component?.className}")
    }
}
