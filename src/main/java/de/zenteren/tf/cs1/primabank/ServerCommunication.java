/*
 * Wraps the three HTTP calls of the bank protocol: a GET for a registration challenge, a POST of
 * the certificate chain to the same register path, and a POST of a signed transaction to the
 * receive path. Each URL embeds the current api key, so setApiKey has to run before a request for
 * it to address the right identity. Every request runs on its own new thread and passes the
 * response or IOException to the caller's callback.
 */
package de.zenteren.tf.cs1.primabank;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ServerCommunication {
    private final static String TAG = ServerCommunication.class.getSimpleName();
    /**
     * The system property primabank.host overrides the built-in default host.
     */
    private final static String host = System.getProperty("primabank.host", "http://primabank.example:5000");
    /**
     * %s receives apiKey; for example, key "abc" gives host + "/v1/abc/register".
     */
    private final static String REGISTER_URL = host + "/v1/%s/register";
    private final static String RECEIVE_URL = host + "/v1/%s/receive";
    private final static MediaType OCTETSTREAM = MediaType.get("application/octet-stream; charset=utf-8");

    private OkHttpClient client;

    /**
     * Stays empty until setApiKey is called, giving an empty path segment in the URLs.
     */
    private String apiKey = "";

    public ServerCommunication() {
        // One client is reused for every request this instance makes.
        client = new OkHttpClient();
    }

    public void sendTransaction(byte[] transactionData, Callback callback) throws IOException {
        // Create the binary request body
        RequestBody body = RequestBody.create(transactionData, OCTETSTREAM);
        Request request = new Request.Builder()
                .url(String.format(RECEIVE_URL, this.apiKey))
                .post(body)
                .build();

        runRequest(request, callback);
    }


    public void getServerChallenge(Callback callback) throws IOException {
        Request request = new Request.Builder()
                .url(String.format(REGISTER_URL, this.apiKey))
                .get()
                .build();

        runRequest(request, callback);
    }


    /**
     * registers the user on the server
     *
     * @param keydata  the encoded certificate chain
     * @param callback
     * @throws IOException
     */
    public void registerUser(byte[] keydata, Callback callback) throws IOException {
        RequestBody body = RequestBody.create(keydata, OCTETSTREAM);
        Request request = new Request.Builder()
                .url(String.format(REGISTER_URL, this.apiKey))
                .post(body)
                .build();

        runRequest(request, callback);
    }

    public void setApiKey(String newKey) {
        this.apiKey = newKey;
    }

    /**
     * Uses a blocking execute on a fresh thread; try-with-resources closes the response after
     * onResponse returns, so callbacks must read the body before returning.
     */
    private void runRequest(Request req, Callback callback) {
        Thread t = new Thread() {
            @Override
            public void run() {
                Call c = client.newCall(req);
                try (Response r = c.execute()) {
                    // With a null callback, the request is sent and its result ignored.
                    if (callback != null) {
                        callback.onResponse(c, r);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "" + e.getMessage());
                    if (callback != null) {
                        callback.onFailure(c, e);
                    }
                }
            }
        };
        t.start();
    }


}
