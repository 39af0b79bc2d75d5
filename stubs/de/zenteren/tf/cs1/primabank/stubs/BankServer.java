/*
 * Stand-in for the bank's server (http://primabank.example:5000), on the JDK's HTTP server on a free loopback port.
 * GET /v1/<key>/register issues a fresh challenge for that key; POST /v1/<key>/register keeps the public key of the
 * leaf certificate when the certificate carries that challenge; POST /v1/<key>/receive verifies a transaction's
 * signature with the key registered for <key> and refuses a nonce it has seen. It answers in plain text; while it is
 * closed, it answers every request with 503.
 */
package de.zenteren.tf.cs1.primabank.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.DEROctetString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BankServer {
    private static String address;
    private static volatile boolean closed;

    private final Map<String, byte[]> challenges = new ConcurrentHashMap<>();
    private final Map<String, PublicKey> keys = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();

    /** Starts the bank once and returns its address, for the setting primabank.host. */
    public static synchronized String start() throws IOException {
        if (address == null) {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            server.createContext("/v1/", new BankServer()::handle);
            server.start();
            address = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
        }
        return address;
    }

    public static void setClosed(boolean isClosed) {
        closed = isClosed;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/", -1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String answer;
        try {
            String request = path.length == 4 ? exchange.getRequestMethod() + " " + path[3] : "";
            if (closed) {
                throw new Refusal(503, "Closed for the night");
            }
            switch (request) {
                case "GET register":
                    answer = challenge(path[2]);
                    break;
                case "POST register":
                    answer = register(path[2], body);
                    break;
                case "POST receive":
                    answer = receive(path[2], body);
                    break;
                default:
                    throw new Refusal(404, "Not found");
            }
        } catch (Refusal e) {
            status = e.status;
            answer = e.getMessage();
        } catch (GeneralSecurityException | RuntimeException e) {
            status = 400;
            answer = "Bad request: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String challenge(String apiKey) {
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        challenges.put(apiKey, challenge);
        return Base64.getEncoder().encodeToString(challenge);
    }

    private String register(String apiKey, byte[] body) throws GeneralSecurityException, IOException, Refusal {
        byte[] challenge = challenges.remove(apiKey);
        if (challenge == null) {
            throw new Refusal(403, "No challenge was issued to this key");
        }
        byte[] pem = new String(Base64.getMimeDecoder().decode(body), StandardCharsets.US_ASCII).replace('|', '\n')
                .getBytes(StandardCharsets.US_ASCII);
        X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(pem)).iterator().next();
        byte[] expected = new DEROctetString(new DEROctetString(challenge)).getEncoded();
        if (!Arrays.equals(leaf.getExtensionValue(AndroidKeyStoreProvider.CHALLENGE_OID), expected)) {
            throw new Refusal(403, "The certificate does not carry the challenge");
        }
        keys.put(apiKey, leaf.getPublicKey());
        return "Registered";
    }

    private String receive(String apiKey, byte[] body) throws GeneralSecurityException, Refusal {
        PublicKey key = keys.get(apiKey);
        if (key == null) {
            throw new Refusal(403, "Unknown key");
        }
        String[] parts = new String(Base64.getMimeDecoder().decode(body), StandardCharsets.US_ASCII).split("\\|");
        byte[] data = Base64.getDecoder().decode(parts[0]);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(key);
        signature.update(data);
        if (!signature.verify(Base64.getDecoder().decode(parts[1]))) {
            throw new Refusal(403, "Bad signature");
        }
        String text = new String(data, StandardCharsets.UTF_8);
        int colon = text.indexOf(':');
        if (!nonces.add(text.substring(0, colon))) {
            throw new Refusal(409, "Replayed nonce");
        }
        return "Accepted: " + text.substring(colon + 1);
    }

    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }
}
