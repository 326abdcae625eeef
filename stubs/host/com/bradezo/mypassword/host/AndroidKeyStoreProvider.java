/*
 * Stand-in for the device's key store: the "AndroidKeyStore" JCA provider that Android gives an
 * app and Robolectric does not. It offers KeyStore "AndroidKeyStore" and KeyPairGenerator "RSA"
 * (aliases from KeyGenParameterSpec or KeyPairGeneratorSpec). Keys are ordinary software RSA keys
 * kept in memory, in a static map, for the life of the class loader. There is no secure hardware
 * and no user-authentication state: every key is usable at once, so UserNotAuthenticatedException
 * and KeyPermanentlyInvalidatedException never occur.
 */
package com.bradezo.mypassword.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("deprecation") // KeyPairGeneratorSpec, and Provider(String, double, String) for Java 8
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** alias -> entry; shared by every KeyStore instance of this provider. */
    private static final Map<String, Stored> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "Host stand-in for the device's AndroidKeyStore (in-memory RSA keys)");
        putService(new Service(this, "KeyStore", NAME, Spi.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Spi(); }
        });
        // Only RSA key pairs are offered here; Android's AndroidKeyStore provider also generates
        // EC key pairs and symmetric keys through KeyGenerator.
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new RsaGenerator(); }
        });
    }

    /** Adds the provider (last, so plain getInstance("RSA") calls keep their usual providers). */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) return;
        if (present != null) Security.removeProvider(NAME); // left by another class loader
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static final class Stored {
        final KeyPair pair;
        final Certificate certificate;
        final Date created = new Date();

        Stored(KeyPair pair) {
            this.pair = pair;
            this.certificate = new SelfCertificate(pair.getPublic());
        }
    }

    /** Certificate that only carries the public key (no real X.509; getEncoded is the key's). */
    static final class SelfCertificate extends Certificate {
        private final PublicKey key;

        SelfCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public PublicKey getPublicKey() { return key; }
        @Override public String toString() { return "AndroidKeyStore stand-in certificate for " + key; }
        @Override public void verify(PublicKey k) throws SignatureException {
            if (!key.equals(k)) throw new SignatureException("not the certificate's key");
        }
        @Override public void verify(PublicKey k, String sigProvider) throws SignatureException { verify(k); }
    }

    public static final class Spi extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override public Key engineGetKey(String alias, char[] password) {
            Stored s = KEYS.get(alias);
            return s == null ? null : s.pair.getPrivate();
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Stored s = KEYS.get(alias);
            return s == null ? null : new Certificate[] {s.certificate};
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Stored s = KEYS.get(alias);
            return s == null ? null : s.certificate;
        }

        @Override public Date engineGetCreationDate(String alias) {
            Stored s = KEYS.get(alias);
            return s == null ? null : new Date(s.created.getTime());
        }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter param) {
            Stored s = KEYS.get(alias);
            return s == null ? null
                    : new KeyStore.PrivateKeyEntry(s.pair.getPrivate(), new Certificate[] {s.certificate});
        }

        @Override public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> type) {
            return KEYS.containsKey(alias) && type == KeyStore.PrivateKeyEntry.class;
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0)
                throw new KeyStoreException("only a private key with its certificate chain is supported");
            KEYS.put(alias, new Stored(new KeyPair(chain[0].getPublicKey(), (PrivateKey) key)));
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Operation not supported because key encoding is unknown");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Android's AndroidKeyStore accepts trusted certificate entries; this stub refuses
            // them, so engineIsCertificateEntry is false for every alias.
            throw new KeyStoreException("trusted certificate entries are not supported by the stand-in");
        }

        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Stored> e : KEYS.entrySet())
                if (e.getValue().certificate.equals(cert)) return e.getKey();
            return null;
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;
        private BigInteger exponent = RSAKeyGenParameterSpec.F4;
        private SecureRandom random;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("cannot specify keysize alone; use KeyGenParameterSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            int size;
            AlgorithmParameterSpec inner = null;
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                // Only alias, key size and the RSA parameters are read; purposes, paddings,
                // digests and validity dates are ignored, whereas Android's key store enforces
                // them on every use of the key.
                alias = spec.getKeystoreAlias();
                size = spec.getKeySize();
                inner = spec.getAlgorithmParameterSpec();
            } else if (params instanceof android.security.KeyPairGeneratorSpec) {
                android.security.KeyPairGeneratorSpec spec = (android.security.KeyPairGeneratorSpec) params;
                if (spec.getKeyType() != null && !"RSA".equalsIgnoreCase(spec.getKeyType()))
                    throw new InvalidAlgorithmParameterException("key type must be RSA: " + spec.getKeyType());
                alias = spec.getKeystoreAlias();
                size = spec.getKeySize();
                inner = spec.getAlgorithmParameterSpec();
            } else {
                throw new InvalidAlgorithmParameterException("need KeyGenParameterSpec or KeyPairGeneratorSpec, got " + params);
            }
            if (alias == null) throw new InvalidAlgorithmParameterException("no keystore alias");
            if (inner instanceof RSAKeyGenParameterSpec) {
                RSAKeyGenParameterSpec rsa = (RSAKeyGenParameterSpec) inner;
                if (size <= 0) size = rsa.getKeysize();
                exponent = rsa.getPublicExponent();
            }
            keySize = size > 0 ? size : 2048;
            this.random = random;
        }

        @Override public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
            try {
                KeyPairGenerator gen = softwareRsaGenerator();
                RSAKeyGenParameterSpec spec = new RSAKeyGenParameterSpec(keySize, exponent);
                if (random != null) gen.initialize(spec, random); else gen.initialize(spec);
                // The pair holds ordinary software keys, so the private key's getEncoded gives its
                // material; Android's key store private keys give null there.
                KeyPair pair = gen.generateKeyPair();
                KEYS.put(alias, new Stored(pair)); // a new key under an alias replaces the old one
                return pair;
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                throw new IllegalStateException("RSA key generation failed", e);
            }
        }

        /** The JDK's own RSA generator (SunRsaSign), else any other provider's but this one. */
        private static KeyPairGenerator softwareRsaGenerator() throws NoSuchAlgorithmException {
            Provider sun = Security.getProvider("SunRsaSign");
            if (sun != null) return KeyPairGenerator.getInstance("RSA", sun);
            for (Provider p : Security.getProviders("KeyPairGenerator.RSA"))
                if (!NAME.equals(p.getName())) return KeyPairGenerator.getInstance("RSA", p);
            throw new NoSuchAlgorithmException("no software RSA KeyPairGenerator");
        }
    }
}
