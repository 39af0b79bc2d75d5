/*
 * Stand-in for the device's Protected Confirmation service: a Robolectric shadow of the hidden
 * android.security.AndroidProtectedConfirmation, under which ConfirmationPrompt's own code runs.
 * It says the prompt is supported and keeps the prompt that is presented until the caller, acting as
 * the user, confirms it (the extra data comes back as the confirmed data) or dismisses it.
 */
package de.zenteren.tf.cs1.primabank.stubs;

import android.os.RemoteException;
import android.security.AndroidProtectedConfirmation;
import android.security.apc.IConfirmationCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.security.AndroidProtectedConfirmation", isInAndroidSdk = false)
public class ShadowAndroidProtectedConfirmation {
    private static IConfirmationCallback callback;
    private static String promptText;
    private static byte[] extraData;

    @Implementation
    protected boolean isConfirmationPromptSupported() {
        return true;
    }

    /**
     * locale and uiOptionsAsFlags are ignored and nothing is shown here, whereas the device's
     * service displays the prompt using that locale and those UI options.
     */
    @Implementation
    protected int presentConfirmationPrompt(IConfirmationCallback listener, String promptText, byte[] extraData,
                                            String locale, int uiOptionsAsFlags) {
        if (callback != null) {
            return AndroidProtectedConfirmation.ERROR_OPERATION_PENDING;
        }
        callback = listener;
        ShadowAndroidProtectedConfirmation.promptText = promptText;
        ShadowAndroidProtectedConfirmation.extraData = extraData;
        return AndroidProtectedConfirmation.ERROR_OK;
    }

    @Implementation
    protected int cancelConfirmationPrompt(IConfirmationCallback listener) throws RemoteException {
        if (listener != callback) {
            return AndroidProtectedConfirmation.ERROR_IGNORED;
        }
        complete(AndroidProtectedConfirmation.ERROR_ABORTED, null);
        return AndroidProtectedConfirmation.ERROR_OK;
    }

    /** The text of the prompt that is showing, or null when none is. */
    public static String getPromptText() {
        return promptText;
    }

    /** The user confirms the prompt that is showing. */
    public static void confirm() throws RemoteException {
        complete(AndroidProtectedConfirmation.ERROR_OK, extraData);
    }

    /** The user dismisses the prompt that is showing. */
    public static void dismiss() throws RemoteException {
        complete(AndroidProtectedConfirmation.ERROR_CANCELED, null);
    }

    private static void complete(int result, byte[] dataThatWasConfirmed) throws RemoteException {
        IConfirmationCallback listener = callback;
        callback = null;
        promptText = null;
        extraData = null;
        listener.onCompleted(result, dataThatWasConfirmed);
    }
}
