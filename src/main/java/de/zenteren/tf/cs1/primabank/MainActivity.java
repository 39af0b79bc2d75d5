/*
 * Lets a user register a signing key with a bank server and then send transfers that the user
 * approves in a system confirmation prompt. Registration starts in resetIdentity and continues in
 * challengeCallback. That callback creates an EC key in the Android Keystore, bound to the
 * server's challenge, and posts the key's certificate chain through ServerCommunication;
 * registerCallback reports the result. Sending starts from the button and goes through
 * sendTransaction, which shows the prompt; on confirmation, signData signs the confirmed bytes
 * with the same key alias, and transactionCallback shows the server's reply. Both flows share the
 * api key held in settings and in server, and a transfer can only be signed once a registration
 * has created the key.
 */
package de.zenteren.tf.cs1.primabank;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.security.ConfirmationAlreadyPresentingException;
import android.security.ConfirmationCallback;
import android.security.ConfirmationNotAvailableException;
import android.security.ConfirmationPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class MainActivity extends AppCompatActivity
{
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Preference name for the api key, read in onCreate and overwritten by resetIdentity.
     */
    private static final String SHAREDPREFERENCES_APIKEY = "api_key";
    /**
     * Single keystore alias shared by generateKey, retrieveCertificateChain and signData, so each
     * registration works on the one entry under this name.
     */
    private static final String KEY_ALIAS = "protectedconfirmationkey";
    /**
     * Filled with value, destination and IBAN in that order; %s on a double uses Double.toString,
     * so a typed 133.70 appears as "133.7".
     */
    private static final String TRANSACTION_TEXT = "Send %s € to \"%s\" (IBAN %s)?";

    /**
     * Assigned in onCreate; the menu actions and the stored api key depend on onCreate having run
     * first.
     */
    private SharedPreferences settings = null;
    /**
     * Its api key must match the one saved in settings, so onCreate and resetIdentity always
     * update both together.
     */
    private ServerCommunication server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // setup action bar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);

        // initialize the membervariables
        this.settings = getSharedPreferences("preferences", MODE_PRIVATE);
        this.server = new ServerCommunication();

        // try to find an already registered apikey and assign it to the server
        this.server.setApiKey(settings.getString(SHAREDPREFERENCES_APIKEY, ""));

        // Button which calls the sendTransaction method when clicked
        Button sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Checked on every click as well as once at startup below, so the prompt is never
                // built on a device that lacks support.
                if (!ConfirmationPrompt.isSupported(view.getContext())) {
                    Toast.makeText(view.getContext(), "Confirmation Prompt is not supported on this device", Toast.LENGTH_LONG).show();
                } else {
                    String value_str = ((EditText) findViewById(R.id.edit_value)).getText().toString();
                    if (value_str.isEmpty()) {
                        Toast.makeText(view.getContext(), "Value can not be empty!", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // Parse failures are only logged, so input such as "12,50" with a
                            // comma throws here and nothing is sent or shown.
                            double value = Double.parseDouble(value_str);
                            String destination = ((EditText) findViewById(R.id.edit_destination)).getText().toString();
                            String iban = ((EditText) findViewById(R.id.edit_iban)).getText().toString();

                            // Destination and IBAN are passed on unchecked; empty fields simply
                            // appear empty in the prompt text.
                            sendTransaction(destination, iban, value);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Could not parse Double value");
                        }
                    }
                }
            }
        });

        // deactivate the send button if ConfirmationPrompt is not supported
        if (!ConfirmationPrompt.isSupported(this)) {
            // The listener is already attached above; disabling the button only stops clicks from
            // reaching it.
            sendButton.setEnabled(false);
            Toast.makeText(this, "Confirmation Prompt is not supported on this device", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_autofill:
                autoFill();
                return true;
            case R.id.menu_reset_identity:
                // Discards the current api key and starts a fresh registration.
                resetIdentity();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fills the input view fields with hardcoded data
     */
    private void autoFill() {
        ((EditText) findViewById(R.id.edit_destination)).setText("Max Mustermann");
        ((EditText) findViewById(R.id.edit_iban)).setText("DE88 7605 0101 1234 5678 90");
        ((EditText) findViewById(R.id.edit_usage)).setText("Miete");
        ((EditText) findViewById(R.id.edit_value)).setText("133.70");
    }

    /**
     * Generates a new api key and registers this dynamically on the server by sending a challenge.
     */
    private void resetIdentity() {
        // generate a new api key
        String newId = UUID.randomUUID().toString();
        // Saved before the server is contacted, so a registration that fails later still leaves
        // this new key stored and in use.
        settings.edit().putString(SHAREDPREFERENCES_APIKEY, newId).apply();
        server.setApiKey(newId);

        // Fetching the challenge from the server.
        try {
            // Only starts a worker thread; key generation and the register POST happen later in
            // challengeCallback once the challenge arrives.
            this.server.getServerChallenge(this.challengeCallback);
        } catch (IOException e) {
            // errors are only logged
            Log.e(TAG, "Communication with server failed: " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns the chain stored for KEY_ALIAS, with the entry's own certificate first, or null when
     * the alias has no entry; challengeCallback calls it right after generateKey.
     */
    private Certificate[] retrieveCertificateChain() throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        Certificate[] certChain = null;
        if (keyStore != null) {
            // The AndroidKeyStore must be loaded, with a null parameter, before any lookup.
            keyStore.load(null);
            certChain = keyStore.getCertificateChain(KEY_ALIAS);
        }
        return certChain;
    }

    /**
     * Generate a signing key in the Android Keystore system.
     *
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     */
    private KeyPair generateKey(byte[] challenge) throws InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchAlgorithmException {
        KeyPairGenerator kpg;
        // get a KeyPairGenerator instance configured with the "EC" key algorithm in the AndroidKeyStore
        kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        // The key may sign only data the user approved in a ConfirmationPrompt and must be
        // StrongBox-backed; its attestation certificate embeds the server challenge. Without
        // StrongBox, generation throws and challengeCallback's catch reports a failed
        // registration.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                .setUserConfirmationRequired(true)
                .setIsStrongBoxBacked(true)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setAttestationChallenge(challenge);

        // set the algorithm parameters
        kpg.initialize(builder.build());

        // The caller ignores the returned pair; signData later reads the key back from the
        // keystore by alias.
        return kpg.generateKeyPair();
    }

    /**
     * send a transaction to the server
     */
    private void sendTransaction(String destination, String iban, double value) {
        // A fresh nonce on each call makes every confirmed message distinct, even when the same
        // transfer is repeated.
        String nonce = UUID.randomUUID().toString();
        String textToShow = String.format(
                TRANSACTION_TEXT,
                value,
                destination,
                iban);

        // Anti replay-attack protection, by adding a nonce to the data
        byte[] extraData = (nonce + ":" + textToShow).getBytes();

        // The confirmed bytes handed to onConfirmed carry both the prompt text and this extra
        // data, so the signature also covers the nonce.
        ConfirmationPrompt confirmationPrompt = new ConfirmationPrompt.Builder(this)
                .setPromptText(textToShow)
                .setExtraData(extraData)
                .build();

        try {
            // Callbacks run on the main thread through getMainExecutor, which is why the dialog
            // and toasts below can be shown directly.
            confirmationPrompt.presentPrompt(getMainExecutor(), new ConfirmationCallback() {
                @Override
                public void onConfirmed(byte[] dataThatWasConfirmed) {
                    super.onConfirmed(dataThatWasConfirmed);
                    // Only a key created with user confirmation required can sign these bytes;
                    // with no registered key, signData returns null and nothing is sent.
                    byte[] signedData = signData(dataThatWasConfirmed, KEY_ALIAS);

                    if (signedData == null) {
                        Log.e(TAG, "Error while signing data!");
                        return;
                    }

                    try {
                        // The body is Base64(data) + "|" + Base64(signature); NO_WRAP keeps each
                        // part on one line, and "|" never occurs in the Base64 alphabet, so the
                        // separator splits cleanly.
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        byte[] data64 = Base64.encode(dataThatWasConfirmed, Base64.NO_WRAP);
                        byte[] sign64 = Base64.encode(signedData, Base64.NO_WRAP);
                        os.write(data64);
                        os.write("|".getBytes());
                        os.write(sign64);

                        // show() returns at once, so the request below is sent without waiting for
                        // the dialog.
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Delete entry")
                                .setMessage(new String(dataThatWasConfirmed))
                                .show();

                        // The whole body is encoded again; DEFAULT adds line breaks every 76
                        // characters, unlike the NO_WRAP inner parts.
                        byte[] data = Base64.encode(os.toByteArray(), Base64.DEFAULT);

                        // Posts on a new worker thread; transactionCallback receives the reply.
                        server.sendTransaction(data, transactionCallback);
                    } catch (IOException e) {
                        Log.e(TAG, "" + e.getMessage());
                    }
                }

                @Override
                public void onDismissed() {
                    super.onDismissed();
                    Log.i(TAG, "The user dismissed the confirmation dialog");
                    Toast.makeText(getApplicationContext(), "Confirmation Dialog was dismissed", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (ConfirmationAlreadyPresentingException e) {
            // Reached when, for example, the button is pressed again while a prompt is still on
            // screen.
            Log.e(TAG, "Confirmation was already presenting");
        } catch (ConfirmationNotAvailableException e) {
            Log.e(TAG, "Confirmation not available");
        }
    }

    /**
     * Signs the data using an already generated and saved signing key
     *
     * @param dataThatWasConfirmed the raw data confirmed inside the ConfirmationPrompt
     * @param keyName              the name of an existing key to use for signing
     */
    private byte[] signData(byte[] dataThatWasConfirmed, String keyName) {
        KeyStore keyStore;
        KeyPair keyPair = null;

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // A missing alias leaves keyPair null, so the method returns null instead of throwing.
            if (keyStore.containsAlias(keyName)) {
                PublicKey publicKey = keyStore.getCertificate(keyName).getPublicKey();
                // Keystore keys are fetched with a null password.
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyName, null);

                keyPair = new KeyPair(publicKey, privateKey);
            }
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "Error while instancing keystore");
        } catch (UnrecoverableKeyException e) {
            Log.e(TAG, "Key is unrecoverable");
        }

        if (keyPair != null) {
            Signature signature;
            try {
                // SHA-256 is one of the digests allowed for the key in generateKey.
                signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(keyPair.getPrivate());
                signature.update(dataThatWasConfirmed);
                return signature.sign();
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "" + e.getMessage());
            } catch (SignatureException e) {
                Log.e(TAG, "Invalid signature for signing data!");
            } catch (InvalidKeyException e) {
                Log.e(TAG, "Invalid key used for signing data!");
            }
        }

        // Every failure path above ends here after logging.
        return null;
    }

    /**
     * async callback, which handles responses to challenge requests from the server
     */
    private Callback challengeCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Runs on the thread started by runRequest, so key generation and the follow-up
            // request stay off the UI thread.
            try {
                ResponseBody body = response.body();
                // The server sends the challenge as Base64 text; it is decoded to raw bytes for
                // the attestation challenge.
                byte[] challenge = Base64.decode(body.string(), Base64.DEFAULT);

                //Generate the keypair on the device
                generateKey(challenge);

                // retrieve the entire certificate chain
                Certificate[] chain = retrieveCertificateChain();

                ByteArrayOutputStream os = new ByteArrayOutputStream();

                // Each certificate becomes a PEM-style block ending in "|"; a chain of three gives
                // three blocks and a trailing separator. A null chain throws here and reaches the
                // catch.
                for (Certificate c : chain) {
                    byte[] cert64 = Base64.encode(c.getEncoded(), Base64.NO_WRAP);
                    os.write("-----BEGIN CERTIFICATE-----\n".getBytes());
                    os.write(cert64);
                    os.write("\n-----END CERTIFICATE-----|".getBytes());
                }

                // Encoded again as a whole, with line breaks, for the request body.
                byte[] regKey64 = Base64.encode(os.toByteArray(), Base64.DEFAULT);

                // Starts another new thread; registerCallback reports the outcome.
                server.registerUser(regKey64, registerCallback);

            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage());
                // Any error, including a missing StrongBox or a null chain, produces the same
                // "Registration failed" toast as a network error.
                registerCallback.onFailure(call, new IOException(e));
            }
        }
    };

    /**
     * async callback, which handles responses to /register requests to the server
     */
    private Callback registerCallback = new Callback() {
        // Called from worker threads, so every toast goes through runOnUiThread.
        @Override
        public void onFailure(Call call, IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Registration failed", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Only status 200 counts as success; any other code, including other 2xx codes, shows
            // the failure toast.
            if (response.code() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Registration successful", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Registration failed", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };

    /**
     * async callback, which handles responses to /receive requests from the server
     */
    private Callback transactionCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Error while processing transaction. Please try again!", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Read here on the worker thread because runRequest closes the response as soon as
            // onResponse returns.
            final String res = response.body().string();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the server's reply text unchanged.
                    Toast.makeText(getApplicationContext(), res, Toast.LENGTH_LONG).show();
                }
            });
        }
    };
}
