/*
 * Stand-in for the device's Android Keystore: a java.security.Provider named "AndroidKeyStore" with an EC
 * KeyPairGenerator, which takes the KeyGenParameterSpec that MainActivity builds, and a KeyStore that reads the
 * generated keys back. Keys live in memory, with no secure hardware and no binding to the user's confirmation;
 * each key's self-signed certificate carries the spec's attestation challenge in an extension of this stand-in's
 * own (CHALLENGE_OID), where the device would put its attestation record.
 */
package de.zenteren.tf.cs1.primabank.stubs;

import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

public class AndroidKeyStoreProvider extends Provider {
    public static final String CHALLENGE_OID = "1.3.6.1.4.1.32473.1";

    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's Android Keystore");
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyStore.AndroidKeyStore", Store.class.getName());
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
                // Always a 256-bit EC key, and the spec's key size, purposes and digests are
                // ignored; Android's Keystore takes these from the KeyGenParameterSpec and
                // enforces the purposes on use.
                ec.initialize(256);
                KeyPair pair = ec.generateKeyPair();

                X500Principal name = new X500Principal("CN=" + spec.getKeystoreAlias());
                X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
                certificate.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
                certificate.setIssuerDN(name);
                certificate.setSubjectDN(name);
                certificate.setNotBefore(new Date());
                certificate.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000));
                certificate.setPublicKey(pair.getPublic());
                certificate.setSignatureAlgorithm("SHA256withECDSA");
                certificate.addExtension(CHALLENGE_OID, false, new DEROctetString(spec.getAttestationChallenge()));

                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[]{certificate.generate(pair.getPrivate())}));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    public static class Store extends KeyStoreSpi {
        /**
         * Both arguments are ignored here; Android's AndroidKeyStore accepts only a null stream
         * and password and rejects anything else.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        // not used by the app
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        /**
         * Like engineGetCreationDate above, these throw here, while Android's Keystore supports
         * listing aliases, size, deleting entries and the other lookups.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
