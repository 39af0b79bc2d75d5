/*
 * Drives MainActivity under Robolectric against an in-memory Keystore provider, a loopback bank
 * HTTP server and a shadow of the Protected Confirmation service. Each test builds a fresh
 * activity, works it through the options menu, the form fields and the Send button, and then reads
 * the outcome from toasts, the latest dialog and the prompt the shadow holds. Bank replies arrive
 * on a background thread, so awaitToast pumps the main looper until a toast shows.
 */
package de.zenteren.tf.cs1.primabank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.zenteren.tf.cs1.primabank.stubs.AndroidKeyStoreProvider;
import de.zenteren.tf.cs1.primabank.stubs.BankServer;
import de.zenteren.tf.cs1.primabank.stubs.ShadowAndroidProtectedConfirmation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The prompt text for the autofilled form. The field reads 133.70 but the prompt shows 133.7,
     * and a typed 5 later shows as 5.0, so the amount is printed as a parsed number, not as it was
     * typed.
     */
    private static final String AUTOFILLED_TEXT = "Send 133.7 € to \"Max Mustermann\" (IBAN DE88 7605 0101 1234 5678 90)?";

    /**
     * Security.addProvider leaves an installed provider of the same name in place and returns -1,
     * and BankServer.start only creates a server on its first call, so running both before every
     * test keeps one provider and one bank.
     */
    @Before
    public void startDeviceAndBank() throws Exception {
        // the device's platform holds the Keystore; the bank's address is a setting
        Security.addProvider(new AndroidKeyStoreProvider());
        System.setProperty("primabank.host", BankServer.start());
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so its
     * views and options menu exist on return; each call gives a new instance, which the tests
     * treat as a new app start.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String apiKey() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getString("api_key", null);
    }

    /**
     * performIdentifierAction returns false for an item that is missing or not handled, and the
     * assertion then fails the test.
     */
    private static void select(Activity activity, int itemId) {
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(itemId, 0));
    }

    private static void fill(Activity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    /** Runs the main thread until a toast shows, as the bank answers on a background thread. */
    private static String awaitToast() throws InterruptedException {
        // Runs up to 1000 rounds of a looper idle and a 10 ms sleep, about ten seconds in all. If
        // no toast shows by then, it returns null and the caller's assertEquals fails. The toast
        // is then cleared, so the next call waits for a new one instead of returning this one.
        for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /**
     * Returns only after the bank's reply has been shown, so a registered api_key is stored before
     * the caller goes on.
     */
    private static void resetIdentity() throws InterruptedException {
        select(start(), R.id.menu_reset_identity);
        assertEquals("Registration successful", awaitToast());
    }

    /** Starts the app anew, autofills the form and presses Send. */
    private static MainActivity sendAutofilledTransfer() {
        MainActivity activity = start();
        select(activity, R.id.menu_autofill);
        // The shadow holds the prompt this click presents until confirm or dismiss, and it answers
        // any other prompt with ERROR_OPERATION_PENDING meanwhile, so each caller must end the
        // prompt.
        activity.findViewById(R.id.btn_send).performClick();
        return activity;
    }

    @Test
    public void startShowsTheTransferFormAndItsMenu() {
        MainActivity activity = start();

        for (int id : new int[]{R.id.edit_destination, R.id.edit_iban, R.id.edit_usage, R.id.edit_value}) {
            assertTrue(activity.findViewById(id) instanceof EditText);
        }
        assertTrue(activity.findViewById(R.id.btn_send).isEnabled());
        // the action bar shows the app icon
        assertNotNull(((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getLogo());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.menu_autofill));
        assertNotNull(menu.findItem(R.id.menu_reset_identity));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startDisablesSendWhereConfirmationIsNotSupported() {
        // ConfirmationPrompt is not supported while an accessibility service runs
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, 1);

        // The shadowed service always reports support, so only the accessibility setting above can
        // make the app treat the prompt as unsupported here.
        MainActivity activity = start();

        assertFalse(activity.findViewById(R.id.btn_send).isEnabled());
        assertEquals("Confirmation Prompt is not supported on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autofillFillsTheForm() {
        MainActivity activity = start();

        select(activity, R.id.menu_autofill);

        assertEquals("Max Mustermann", ((TextView) activity.findViewById(R.id.edit_destination)).getText().toString());
        assertEquals("DE88 7605 0101 1234 5678 90", ((TextView) activity.findViewById(R.id.edit_iban)).getText().toString());
        assertEquals("Miete", ((TextView) activity.findViewById(R.id.edit_usage)).getText().toString());
        assertEquals("133.70", ((TextView) activity.findViewById(R.id.edit_value)).getText().toString());
    }

    @Test
    public void resetIdentityRegistersANewKeyWithTheBank() throws Exception {
        String before = apiKey();

        resetIdentity();

        assertNotEquals(before, apiKey());
        // UUID.fromString throws on text that is not a UUID, and the round trip equals the stored
        // key only when the key is in canonical lowercase form.
        assertEquals(apiKey(), UUID.fromString(apiKey()).toString());
    }

    @Test
    public void resetIdentityReportsABankThatAnswersNoChallenge() throws Exception {
        // While the bank is closed, it answers even the challenge request with 503. The flag is
        // static, so the finally block reopens the bank for later tests.
        BankServer.setClosed(true);
        try {
            select(start(), R.id.menu_reset_identity);
            assertEquals("Registration failed", awaitToast());
        } finally {
            BankServer.setClosed(false);
        }
    }

    @Test
    public void confirmedTransfersAreSignedAndAcceptedByTheBank() throws Exception {
        resetIdentity();
        // the new start hands the stored key to the server
        MainActivity activity = sendAutofilledTransfer();
        assertEquals(AUTOFILLED_TEXT, ShadowAndroidProtectedConfirmation.getPromptText());
        ShadowAndroidProtectedConfirmation.confirm();

        assertEquals("Accepted: " + AUTOFILLED_TEXT, awaitToast());
        // The message ends with ':' and the prompt text, the nonce:text form that
        // BankServer.receive splits at its first colon.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()
                .toString().endsWith(":" + AUTOFILLED_TEXT));

        fill(activity, R.id.edit_destination, "Erika Musterfrau");
        fill(activity, R.id.edit_value, "5");
        // A second send on the same activity is accepted only if it carries a new nonce; a
        // repeated nonce gets 409 Replayed nonce instead.
        activity.findViewById(R.id.btn_send).performClick();
        ShadowAndroidProtectedConfirmation.confirm();

        assertEquals("Accepted: Send 5.0 € to \"Erika Musterfrau\" (IBAN DE88 7605 0101 1234 5678 90)?", awaitToast());
    }

    @Test
    public void dismissedPromptSendsNothing() throws Exception {
        sendAutofilledTransfer();
        ShadowAndroidProtectedConfirmation.dismiss();

        assertEquals("Confirmation Dialog was dismissed", awaitToast());
        // Gives any late bank reply 200 ms and a looper pass to show. Since awaitToast cleared the
        // last toast, null here means no bank reply was shown.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amountThatIsEmptyOrNoNumberShowsNoPrompt() {
        MainActivity activity = start();
        select(activity, R.id.menu_autofill);

        fill(activity, R.id.edit_value, "");
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("Value can not be empty!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAndroidProtectedConfirmation.getPromptText());

        // The toast from the empty value is still the latest, so for 1.2.3 only the missing prompt
        // is checked.
        fill(activity, R.id.edit_value, "1.2.3");
        activity.findViewById(R.id.btn_send).performClick();
        assertNull(ShadowAndroidProtectedConfirmation.getPromptText());
    }

    @Test
    public void transferWithAKeyTheBankNeverRegisteredIsRefused() throws Exception {
        // commit writes at once, so the activity started below finds this UUID, which the bank
        // never registered.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("api_key", UUID.randomUUID().toString()).commit();
        // Makes the key pair through the provider directly. The challenge is never sent, as no
        // registration takes place.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder("protectedconfirmationkey", KeyProperties.PURPOSE_SIGN)
                .setAttestationChallenge(new byte[32]).build());
        generator.generateKeyPair();

        sendAutofilledTransfer();
        ShadowAndroidProtectedConfirmation.confirm();

        assertEquals("Unknown key", awaitToast());
    }
}
