// Stand-in for the Android Keystore's security provider "AndroidKeyStore", for hosts that have
// none (Robolectric on a JVM). Plain JDK code: the JDK loads it from the system class loader when
// the host's java.security file lists it (see java.security next to this folder).
package androidkeystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Offers KeyStore "AndroidKeyStore" and KeyPairGenerator "RSA". The key store keeps RSA key
 * pairs in memory, shared by every instance in the JVM; the generator makes a 2048-bit pair with
 * the JDK's own RSA generator and stores it under the alias of the spec it was initialised with.
 */
public class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /**
     * Keys live only in this JVM's memory and are lost when it exits, whereas the Android Keystore
     * keeps them on the device across restarts.
     */
    private static final Map<String, Entry> sEntries = new ConcurrentHashMap<String, Entry>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
        put("KeyStore." + NAME, KeyStoreImpl.class.getName());
        put("KeyPairGenerator.RSA", RsaKeyPairGenerator.class.getName());
    }

    private static class Entry {
        final KeyPair mKeyPair;
        final Certificate mCertificate;
        final Date mCreationDate = new Date();

        Entry(KeyPair keyPair) {
            mKeyPair = keyPair;
            mCertificate = new PublicKeyCertificate(keyPair.getPublic());
        }
    }

    /**
     * The certificate of a stored pair: it carries the public key and nothing else.
     */
    private static class PublicKeyCertificate extends Certificate {
        private final PublicKey mPublicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            mPublicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return mPublicKey;
        }

        @Override
        public byte[] getEncoded() {
            return mPublicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            // The Android Keystore issues a self-signed certificate that can be verified; this one
            // cannot be verified at all.
            throw new UnsupportedOperationException("not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("not signed");
        }

        @Override
        public String toString() {
            return "AndroidKeyStore certificate for " + mPublicKey.getAlgorithm() + " key";
        }
    }

    public static class KeyStoreImpl extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = sEntries.get(alias);
            // This returns a plain JDK RSA private key whose encoded bytes can be read, unlike
            // Android Keystore keys, which cannot be exported.
            return entry == null ? null : entry.mKeyPair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = sEntries.get(alias);
            return entry == null ? null : new Certificate[] {entry.mCertificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = sEntries.get(alias);
            return entry == null ? null : entry.mCertificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = sEntries.get(alias);
            return entry == null ? null : entry.mCreationDate;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by KeyPairGenerator \"RSA\" of " + NAME);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by KeyPairGenerator \"RSA\" of " + NAME);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // The Android Keystore accepts trusted certificate entries, but this stub refuses
            // them, so engineIsCertificateEntry is always false.
            throw new KeyStoreException("certificate entries are not kept by " + NAME);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            sEntries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(sEntries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return sEntries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return sEntries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return sEntries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : sEntries.entrySet()) {
                if (entry.getValue().mCertificate.equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException(NAME + " is not stored to a stream");
        }

        /**
         * Nothing to read: the entries live in memory (load(null) is all callers do).
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static class RsaKeyPairGenerator extends KeyPairGeneratorSpi {
        /**
         * The size is fixed: any key size given in the spec is ignored, whereas the Android
         * Keystore honours it.
         */
        private static final int KEY_SIZE = 2048;

        private String mAlias;
        private SecureRandom mRandom;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialise with a spec that names the key's alias");
        }

        /**
         * @param params android's KeyGenParameterSpec or KeyPairGeneratorSpec; its
         *               getKeystoreAlias() names the entry
         */
        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            try {
                Method getAlias = params.getClass().getMethod("getKeystoreAlias");
                mAlias = (String) getAlias.invoke(params);
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("no keystore alias in " + params, e);
            }
            mRandom = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (mAlias == null) {
                throw new IllegalStateException("not initialised");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                if (mRandom != null) {
                    generator.initialize(KEY_SIZE, mRandom);
                } else {
                    generator.initialize(KEY_SIZE);
                }
                KeyPair keyPair = generator.generateKeyPair();
                sEntries.put(mAlias, new Entry(keyPair));
                return keyPair;
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
