package rentabex.verify.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.koin.java.KoinJavaComponent;
import rentabex.verify.sdk.model.AuthCallback;
import rentabex.verify.sdk.model.DocumentType;
import rentabex.verify.sdk.model.DocumentVerification;
import rentabex.verify.sdk.model.ExtraData;
import rentabex.verify.sdk.model.ScanDocumentResult;
import rentabex.verify.sdk.model.VerifySDKCallback;
import rentabex.verify.sdk.model.VerifySdkEnvironment;

/**
 * The host app's whole API. It is declared in Java so that Kotlin callers read the callback as
 * the property {@code callback} while the implementations override {@code getCallback()}.
 */
public interface VerifySDKManager {
    void setEnvironment(VerifySdkEnvironment env);

    void setCallback(VerifySDKCallback callback);

    VerifySDKCallback getCallback();

    void initialize(String sdkKey, String sdkSecret, String languageType, ExtraData data, AuthCallback callback);

    void verify(DocumentType documentType, Function1<? super ScanDocumentResult, Unit> callback);

    void getVerificationResult(String verificationId, Function1<? super ScanDocumentResult, Unit> callback);

    void submitVerification(DocumentVerification verification);

    void failedArtifactsVerification(DocumentVerification verification);

    /** The SDK's single manager, which the SDK's startup registers. */
    static VerifySDKManager getInstance() {
        return KoinJavaComponent.get(VerifySDKManager.class);
    }
}
