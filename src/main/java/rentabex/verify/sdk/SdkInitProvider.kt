package rentabex.verify.sdk

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import api.ApiService
import app.ui.DimensionConverter
import app.verify.ui.AuthViewModel
import app.verify.ui.CameraViewModel
import app.verify.ui.ScanSessionHolder
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import repository.AuthRepository
import tracking.ActivityTracker
import viewmodel.DocumentVerificationViewModel
import viewmodel.DocumentViewModel
import viewmodel.NfcViewModel
import viewmodel.SessionHolder

/** What the SDK resolves through Koin. */
val sdkModule = module {
    single { OkHttpClient() }
    single { Gson() }
    single { ApiService(get(), get()) }
    single { AuthRepository(get()) }
    single { AuthViewModel(get()) }
    single { DocumentViewModel(androidContext(), get()) }
    single { DocumentVerificationViewModel(get()) }
    single { SessionHolder() }
    single { DimensionConverter(androidContext()) }
    single<VerifySDKManager> { SdkManagerImpl() }
    // one per NFC screen: the screen disposes its reads when it goes
    factory { NfcViewModel() }
    viewModel { CameraViewModel(androidContext(), get()) }
    // liveness and submission
    single { ScanSessionHolder(androidContext(), get()) }
}

/**
 * Starts the SDK with the host app, before its Application.onCreate: Koin with the application
 * context and the SDK's module, and the tracking of the activity in front. A process that creates
 * its application again (as test runners do) starts afresh.
 */
class SdkInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        val application = context!!.applicationContext as Application
        ActivityTracker.register(application)
        stopKoin()
        startKoin {
            androidContext(application)
            modules(sdkModule)
        }
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
