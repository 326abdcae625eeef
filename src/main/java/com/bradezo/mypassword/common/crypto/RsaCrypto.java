/*
 * Manages three 2048-bit RSA key pairs in the Android keystore, under the aliases "mauth_rsa_key",
 * "mauth_rsa_fingerprint_password_key" and "mauth_rsa_password_key", and uses them to encrypt,
 * decrypt and sign short values exchanged as URL-safe Base64 without padding or line breaks. A
 * generate method creates each pair, and the matching getters reload the keystore on every call,
 * returning null when the alias is absent. Encryption first passes the data through
 * OaepCodec.encodeBlock and then raw RSA/ECB/NoPadding with a public key; decryption runs the
 * private key and then decodeBlock. The fingerprint key needs user authentication, so its decrypt
 * path shares its cipher with FingerprintModule's crypto object and turns keystore authentication
 * failures into AuthTimeoutException or FingerprintException. A pair must exist before its
 * encrypt, decrypt or sign method is used, unless rsaEncrypt or rsaDecrypt is given a key of its
 * own.
 */
package com.bradezo.mypassword.common.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Base64;

import com.bradezo.mypassword.common.exception.AuthTimeoutException;
import com.bradezo.mypassword.common.exception.FingerprintException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * Every method is static and reads key material from the keystore entries present at call time,
 * not from fields cached here.
 */
public class RsaCrypto {
    private static boolean initialized;

    static {
        initialized = false;
    }

    // Iterated SHA-256 over the prefixed PIN
    public static String drivedPinHash(String pin) {
        try {
            // The fixed prefix goes in front of the PIN before the first round, so the same PIN
            // always derives the same value. Changing the prefix, the round count or the Base64
            // flags changes every output.
            String prefixedPin = "Acme Keyring" + pin;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = prefixedPin.getBytes("UTF-8");
            // MessageDigest.digest() resets the digest, so each round hashes only the previous
            // result. Round 1 hashes the UTF-8 bytes of the prefixed PIN, and rounds 2 to 2048
            // each hash the 32-byte output of the round before.
            for (int i = 0; i < 2048; i++) {
                digest.update(hash);
                hash = digest.digest();
            }
            // The 32-byte final hash becomes 43 characters (256 bits / 6 rounded up), with no '='
            // padding and '-' and '_' in place of '+' and '/'.
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // Only the message is kept, so the original exception is not attached as the cause.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Creates the general-purpose pair used by getRSAPrivateKey, getRSAPublicKey, rsaDecrypt and
     * rsaEncrypt with an empty key string, and by rsaSign. The context is only needed by the pre-M
     * builder.
     */
    public static KeyPair generateRSAKeyPair(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The certificate and key run 30 years from the time of generation.
            end.add(Calendar.YEAR, 30);
            // The "AndroidKeyStore" provider stores the new pair under the alias given in the
            // spec, which is how the getters find it again later.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Raw NoPadding encryption needs
                // setRandomizedEncryptionRequired(false), because the keystore otherwise rejects
                // unpadded RSA encryption. The key validity runs 30 years from now.
                keyPairGenerator.initialize(new KeyGenParameterSpec.Builder("mauth_rsa_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN).setKeySize(2048).setCertificateSubject(new X500Principal("CN=mauth_rsa_key")).setCertificateSerialNumber(BigInteger.valueOf(1337)).setDigests(new String[]{"SHA-512", "SHA-256", "SHA-1"}).setSignaturePaddings(new String[]{"PKCS1"}).setEncryptionPaddings(new String[]{"NoPadding"}).setRandomizedEncryptionRequired(false).setKeyValidityStart(start.getTime()).setKeyValidityEnd(end.getTime()).build());
            } else {
                // Below API 23 the legacy KeyPairGeneratorSpec is used. It takes only alias, size,
                // subject, serial and dates, so no digest, padding or authentication limits are
                // set on these devices.
                keyPairGenerator.initialize(new KeyPairGeneratorSpec.Builder(context).setAlias("mauth_rsa_key").setKeySize(2048).setSubject(new X500Principal("CN=mauth_rsa_key")).setSerialNumber(BigInteger.valueOf(1337)).setStartDate(start.getTime()).setEndDate(end.getTime()).build());
            }
            // The returned KeyPair is informational; callers reach the keys again through the
            // alias-based getters.
            return keyPairGenerator.generateKeyPair();
        } catch (InvalidAlgorithmParameterException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to create a rsa key", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static KeyPair generateRSAKeyPairForFingerPrintPin() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 30);
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            keyPairGenerator.initialize(new KeyGenParameterSpec.Builder("mauth_rsa_fingerprint_password_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN).setKeySize(2048).setCertificateSubject(new X500Principal("CN=mauth_rsa_fingerprint_password_key")).setCertificateSerialNumber(BigInteger.valueOf(1337)).setDigests(new String[]{"SHA-512", "SHA-256", "SHA-1"}).setSignaturePaddings(new String[]{"PKCS1"}).setEncryptionPaddings(new String[]{"NoPadding"}).setRandomizedEncryptionRequired(false).setKeyValidityStart(start.getTime()).setKeyValidityEnd(end.getTime()).setUserAuthenticationRequired(true).build());
            return keyPairGenerator.generateKeyPair();
        } catch (InvalidAlgorithmParameterException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to create a rsa finger print key", e);
        }
    }

    /**
     * Same layout as generateRSAKeyPair under the alias "mauth_rsa_password_key". On M and later
     * it explicitly sets setUserAuthenticationRequired(false), so its private key works without
     * the user authenticating. It backs initCipher, rsaEncryptForRandom and rsaDecryptForRandom.
     */
    public static KeyPair generateRSAKeyPairForRandom(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 30);
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyPairGenerator.initialize(new KeyGenParameterSpec.Builder("mauth_rsa_password_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN).setKeySize(2048).setCertificateSubject(new X500Principal("CN=mauth_rsa_password_key")).setCertificateSerialNumber(BigInteger.valueOf(1337)).setDigests(new String[]{"SHA-512", "SHA-256", "SHA-1"}).setSignaturePaddings(new String[]{"PKCS1"}).setEncryptionPaddings(new String[]{"NoPadding"}).setRandomizedEncryptionRequired(false).setKeyValidityStart(start.getTime()).setKeyValidityEnd(end.getTime()).setUserAuthenticationRequired(false).build());
            } else {
                keyPairGenerator.initialize(new KeyPairGeneratorSpec.Builder(context).setAlias("mauth_rsa_password_key").setKeySize(2048).setSubject(new X500Principal("CN=mauth_rsa_password_key")).setSerialNumber(BigInteger.valueOf(1337)).setStartDate(start.getTime()).setEndDate(end.getTime()).build());
            }
            return keyPairGenerator.generateKeyPair();
        } catch (InvalidAlgorithmParameterException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to create a rsa key", e);
        }
    }

    /**
     * Returns the private key of "mauth_rsa_key", or null when that alias does not exist. The
     * returned key is a keystore handle whose key bytes stay inside the keystore.
     */
    public static PrivateKey getRSAPrivateKey() {
        PrivateKey privateKey = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A KeyStore must be loaded before any query. For "AndroidKeyStore", load(null) just
            // opens the device store, and skipping it makes containsAlias throw KeyStoreException.
            keyStore.load(null);
            if (keyStore.containsAlias("mauth_rsa_key")) {
                // The null argument passes no protection parameter, which the Android keystore
                // accepts. The cast assumes the alias holds a private-key entry, which all three
                // generate methods create.
                privateKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry("mauth_rsa_key", null)).getPrivateKey();
            }
            return privateKey;
        } catch (KeyStoreException | UnrecoverableEntryException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa get privateKey", e);
        }
    }

    /**
     * Private key of the authentication-gated alias, or null when it is missing. Retrieving it
     * needs no authentication; only using it in a cipher does.
     */
    public static PrivateKey getRSAPrivateKeyForFingerPrint() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            PrivateKey privateKey = null;
            if (keyStore.containsAlias("mauth_rsa_fingerprint_password_key")) {
                privateKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry("mauth_rsa_fingerprint_password_key", null)).getPrivateKey();
            }
            return privateKey;
        } catch (KeyStoreException | UnrecoverableEntryException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa get privateKey", e);
        }
    }

    /**
     * Same lookup for "mauth_rsa_password_key". It is declared outside the try because the
     * NullPointerException handler needs it to delete the entry.
     */
    public static PrivateKey getRSAPrivateKeyForRandom() {
        PrivateKey privateKey = null;
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias("mauth_rsa_password_key")) {
                // If getEntry returns null for an alias that containsAlias reported, the
                // getPrivateKey call throws the NullPointerException handled below.
                privateKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry("mauth_rsa_password_key", null)).getPrivateKey();
            }
            return privateKey;
        } catch (KeyStoreException | UnrecoverableEntryException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa get privateKey", e);
        } catch (NullPointerException e) {
            // A broken entry is dropped so that it can be generated again
            e.printStackTrace();
            // Whether or not the delete succeeds, the caller gets a RuntimeException wrapping the
            // original NullPointerException, so a retry has to generate the pair again first.
            try {
                keyStore.deleteEntry("mauth_rsa_password_key");
                throw new RuntimeException("Failed to rsa get privateKey", e);
            } catch (KeyStoreException deleteException) {
                throw new RuntimeException("Failed to rsa get privateKey", e);
            }
        }
    }

    /**
     * Returns the public key of "mauth_rsa_key", or null when that alias does not exist. The key
     * is read from the entry's self-signed certificate.
     */
    public static PublicKey getRSAPublicKey() {
        PublicKey publicKey = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias("mauth_rsa_key")) {
                RSAPublicKey rsaPublicKey = (RSAPublicKey) keyStore.getCertificate("mauth_rsa_key").getPublicKey();
                // The key is rebuilt from its modulus and public exponent through the default
                // "RSA" KeyFactory, so callers get a plain RSA public key object rather than the
                // certificate's own key instance.
                publicKey = KeyFactory.getInstance(rsaPublicKey.getAlgorithm()).generatePublic(new RSAPublicKeySpec(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent()));
            }
            return publicKey;
        } catch (InvalidKeySpecException | IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa get public", e);
        }
    }

    /**
     * Public half of the authentication-gated pair. Encrypting with it needs no authentication, so
     * rsaEncryptForFingerPrintPin can run without a fingerprint prompt.
     */
    public static PublicKey getRSAPublicKeyForFingerPrint() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            PublicKey publicKey = null;
            if (keyStore.containsAlias("mauth_rsa_fingerprint_password_key")) {
                RSAPublicKey rsaPublicKey = (RSAPublicKey) keyStore.getCertificate("mauth_rsa_fingerprint_password_key").getPublicKey();
                publicKey = KeyFactory.getInstance(rsaPublicKey.getAlgorithm()).generatePublic(new RSAPublicKeySpec(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent()));
            }
            return publicKey;
        } catch (InvalidKeySpecException | IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa get public", e);
        }
    }

    /**
     * Public half of "mauth_rsa_password_key", rebuilt the same way as in getRSAPublicKey.
     */
    public static PublicKey getRSAPublicKeyForRandom() {
        PublicKey publicKey = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias("mauth_rsa_password_key")) {
                RSAPublicKey rsaPublicKey = (RSAPublicKey) keyStore.getCertificate("mauth_rsa_password_key").getPublicKey();
                publicKey = KeyFactory.getInstance(rsaPublicKey.getAlgorithm()).generatePublic(new RSAPublicKeySpec(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent()));
            }
            return publicKey;
        } catch (InvalidKeySpecException | IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa get public", e);
        }
    }

    public static Cipher initCipher(int mode) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Raw RSA with no padding: the cipher works on whole 2048-bit blocks, and callers supply
        // the OaepCodec-encoded block themselves.
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        // ENCRYPT_MODE uses the public key. Any other value selects DECRYPT_MODE with the
        // private key, which may be null when the alias is absent.
        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(Cipher.ENCRYPT_MODE, getRSAPublicKeyForRandom());
        } else {
            cipher.init(Cipher.DECRYPT_MODE, getRSAPrivateKeyForRandom());
        }
        return cipher;
    }

    /**
     * Same as initCipher but bound to the authentication-gated alias. In DECRYPT_MODE the keystore
     * can reject the key with subclasses of InvalidKeyException, which rsaDecryptForFingerPrintPin
     * catches separately.
     */
    public static Cipher initCipherForFingerPrint(int mode) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(Cipher.ENCRYPT_MODE, getRSAPublicKeyForFingerPrint());
        } else {
            cipher.init(Cipher.DECRYPT_MODE, getRSAPrivateKeyForFingerPrint());
        }
        return cipher;
    }

    public static boolean isUserAuthenticationRequired(Context context) {
        // Reads the shared-preference flag "userAuthenticationRequired", false when unset. Nothing
        // in this class writes it, and none of the key generators consult it.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("userAuthenticationRequired", false);
    }

    /**
     * Deletes "mauth_rsa_key" and "mauth_rsa_password_key" only. The fingerprint alias is left in
     * place, so its encrypted values stay decryptable.
     */
    public static void removeRSAPrivateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias("mauth_rsa_key")) {
                keyStore.deleteEntry("mauth_rsa_key");
            }
            if (keyStore.containsAlias("mauth_rsa_password_key")) {
                keyStore.deleteEntry("mauth_rsa_password_key");
            }
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa remove privateKey", e);
        }
    }

    /**
     * Decrypts with either the keystore key or a caller-supplied PKCS#8 key, then undoes the
     * OaepCodec encoding. With an empty key string and no "mauth_rsa_key", the private key is null
     * and cipher.init fails.
     */
    public static String rsaDecrypt(String data, String privateKeyBase64) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            // An empty privateKeyBase64 selects the keystore key "mauth_rsa_key". Otherwise
            // privateKeyBase64 is standard Base64, not the URL-safe form used for the
            // ciphertext, of a PKCS#8 private key.
            PrivateKey privateKey = privateKeyBase64.isEmpty() ? getRSAPrivateKey() : KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKeyBase64, Base64.DEFAULT)));
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // For a 2048-bit key, the ciphertext is 342 Base64 characters, which decode to a
            // 256-byte block.
            byte[] decrypted = cipher.doFinal(Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            // The recovered plaintext is returned Base64-encoded rather than as a string, so it
            // round-trips with the byte array given to rsaEncrypt.
            return Base64.encodeToString(new OaepCodec(2048, MessageDigest.getInstance("SHA-256"), MessageDigest.getInstance("SHA-256"), null, null).decodeBlock(decrypted), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (InvalidKeySpecException | NoSuchPaddingException | KeyStoreException | InvalidKeyException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa decrypt", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa decrypt", e);
        }
    }

    /**
     * Decrypts a value from rsaEncryptForFingerPrintPin. If the keystore refuses the key for lack
     * of authentication, it leaves the cipher with FingerprintModule and throws
     * AuthTimeoutException, so the caller can authenticate that cipher and call again.
     */
    public static String rsaDecryptForFingerPrintPin(String data) {
        // Declared outside the try so the IllegalBlockSizeException handler can store it. It is
        // always assigned by then, because doFinal runs only after a cipher is set.
        Cipher cipher = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // A crypto object already held by FingerprintModule is reused. This is how a cipher
            // that went through fingerprint authentication gets used for the retry.
            if (FingerprintModule.getInstance().getCryptoObject() != null) {
                cipher = FingerprintModule.getInstance().getCryptoObject().getCipher();
            } else {
                cipher = initCipherForFingerPrint(Cipher.DECRYPT_MODE);
                // The fresh cipher is registered before doFinal, so the crypto object exists even
                // if decryption fails for lack of authentication.
                FingerprintModule.getInstance().setCryptoObject(new FingerprintManagerCompat.CryptoObject(cipher));
            }
            // Input is URL-safe Base64 without padding, matching what
            // rsaEncryptForFingerPrintPin produces.
            byte[] decrypted = cipher.doFinal(Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            byte[] decoded;
            try {
                // A decodeBlock failure is rethrown as RuntimeException. None of the catches below
                // names RuntimeException, so it passes straight to the caller and the crypto
                // object stays set.
                decoded = new OaepCodec(2048, MessageDigest.getInstance("SHA-256"), MessageDigest.getInstance("SHA-256"), null, null).decodeBlock(decrypted);
            } catch (Exception e) {
                throw new RuntimeException("Failed to rsa decrypt", e);
            }
            // Cleared only after a full success, so the next call starts from a fresh cipher
            // instead of one that has already been used.
            FingerprintModule.getInstance().setCryptoObject(null);
            return Base64.encodeToString(decoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (KeyPermanentlyInvalidatedException e) {
            FingerprintModule.getInstance().setCryptoObject(null);
            e.printStackTrace();
            throw new FingerprintException("added new fingerprint");
        } catch (UserNotAuthenticatedException e) {
            // Raised when cipher.init in initCipherForFingerPrint refuses the key because the user
            // has not authenticated. No crypto object is stored on this path.
            throw new AuthTimeoutException("time over");
        } catch (NoSuchPaddingException | InvalidKeyException | BadPaddingException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa decrypt", e);
        } catch (IllegalBlockSizeException e) {
            // The keystore reports authentication problems through the cause's message
            String causeMessage = e.getCause() == null ? null : e.getCause().getMessage();
            // A doFinal rejected for lack of authentication keeps this initialised cipher in
            // FingerprintModule, so authenticating it lets the next call's reuse branch succeed.
            if ("Key user not authenticated".equalsIgnoreCase(causeMessage)) {
                FingerprintModule.getInstance().setCryptoObject(new FingerprintManagerCompat.CryptoObject(cipher));
                throw new AuthTimeoutException(e.getMessage());
            } else if ("Key permanently invalidated".equalsIgnoreCase(causeMessage)) {
                // Invalidation clears the stored cipher, so no later call reuses one bound to the
                // invalidated key.
                FingerprintModule.getInstance().setCryptoObject(null);
                e.printStackTrace();
                throw new FingerprintException("added new fingerprint");
            } else {
                throw new RuntimeException("Failed to rsa decrypt", e);
            }
        }
    }

    /**
     * Decrypts a value from rsaEncryptForRandom with "mauth_rsa_password_key", always through a
     * fresh cipher from initCipher, never the one held by FingerprintModule.
     */
    public static String rsaDecryptForRandom(String data) {
        Cipher cipher = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // A null private key, when the alias is missing, makes init throw InvalidKeyException,
            // which ends in "Failed to rsa decrypt".
            cipher = initCipher(Cipher.DECRYPT_MODE);
            byte[] decrypted = cipher.doFinal(Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            byte[] decoded;
            try {
                // As in the fingerprint path, a decodeBlock failure leaves as a RuntimeException
                // that the later catches do not intercept.
                decoded = new OaepCodec(2048, MessageDigest.getInstance("SHA-256"), MessageDigest.getInstance("SHA-256"), null, null).decodeBlock(decrypted);
            } catch (Exception e) {
                throw new RuntimeException("Failed to rsa decrypt", e);
            }
            return Base64.encodeToString(decoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (KeyPermanentlyInvalidatedException e) {
            // These handlers mirror rsaDecryptForFingerPrintPin and act on the same
            // FingerprintModule crypto object, so an error here can clear or replace a cipher
            // stored by the fingerprint path.
            FingerprintModule.getInstance().setCryptoObject(null);
            e.printStackTrace();
            throw new FingerprintException("added new fingerprint");
        } catch (UserNotAuthenticatedException e) {
            throw new AuthTimeoutException("time over");
        } catch (NoSuchPaddingException | InvalidKeyException | BadPaddingException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa decrypt", e);
        } catch (IllegalBlockSizeException e) {
            String causeMessage = e.getCause() == null ? null : e.getCause().getMessage();
            if ("Key user not authenticated".equalsIgnoreCase(causeMessage)) {
                // The cipher stored here is bound to "mauth_rsa_password_key", not to the
                // fingerprint alias.
                FingerprintModule.getInstance().setCryptoObject(new FingerprintManagerCompat.CryptoObject(cipher));
                throw new AuthTimeoutException(e.getMessage());
            } else if ("Key permanently invalidated".equalsIgnoreCase(causeMessage)) {
                FingerprintModule.getInstance().setCryptoObject(null);
                e.printStackTrace();
                throw new FingerprintException("added new fingerprint");
            } else {
                throw new RuntimeException("Failed to rsa decrypt", e);
            }
        }
    }

    /**
     * Encrypts raw bytes for either the keystore key or a caller-supplied key and returns 342
     * URL-safe Base64 characters for a 2048-bit key. rsaDecrypt with the matching private key
     * reverses it.
     */
    public static String rsaEncrypt(byte[] data, String publicKeyBase64) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // OaepCodec is built with size 2048 and two fresh SHA-256 digests, the same parameters
            // every decrypt method uses. Changing any of them here without changing them there
            // makes decodeBlock fail.
            byte[] encoded = new OaepCodec(2048, MessageDigest.getInstance("SHA-256"), MessageDigest.getInstance("SHA-256"), null, null).encodeBlock(data);
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            // An empty publicKeyBase64 selects the keystore public key, which is null when
            // "mauth_rsa_key" does not exist. A non-empty publicKeyBase64 is standard Base64 of an
            // X.509 SubjectPublicKeyInfo.
            PublicKey publicKey = publicKeyBase64.isEmpty() ? getRSAPublicKey() : KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)));
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // Raw RSA encrypts the encoded block as is, so the OaepCodec encoding is the only
            // padding on the ciphertext.
            return Base64.encodeToString(cipher.doFinal(encoded), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (BadPaddingException | IllegalBlockSizeException | DigestException | InvalidKeySpecException | NoSuchPaddingException | KeyStoreException | InvalidKeyException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa encrypt", e);
        }
    }

    /**
     * The PIN argument must be URL-safe Base64 without padding, the form drivedPinHash produces.
     * Its 43-character output decodes back to the 32-byte hash that gets encrypted.
     */
    public static String rsaEncryptForFingerPrintPin(String pin) {
        byte[] pinBytes;
        try {
            // A string that is not valid Base64 makes Base64.decode throw
            // IllegalArgumentException, which none of the catches lists, so it reaches the caller
            // unwrapped.
            pinBytes = Base64.decode(pin, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Only the public key is used, so this runs without any authentication even though the
            // private half is gated.
            Cipher cipher = initCipherForFingerPrint(Cipher.ENCRYPT_MODE);
            byte[] encoded = new OaepCodec(2048, MessageDigest.getInstance("SHA-256"), MessageDigest.getInstance("SHA-256"), null, null).encodeBlock(pinBytes);
            // Output uses the same Base64 flags that rsaDecryptForFingerPrintPin decodes with.
            return Base64.encodeToString(cipher.doFinal(encoded), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | DigestException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa encrypt", e);
        }
    }

    /**
     * Counterpart of rsaDecryptForRandom: encodes the bytes with OaepCodec, then encrypts them
     * with the public key of "mauth_rsa_password_key" obtained through initCipher.
     */
    public static String rsaEncryptForRandom(byte[] data) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return Base64.encodeToString(initCipher(Cipher.ENCRYPT_MODE).doFinal(new OaepCodec(2048, MessageDigest.getInstance("SHA-256"), MessageDigest.getInstance("SHA-256"), null, null).encodeBlock(data)), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | DigestException | KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa encrypt", e);
        }
    }

    /**
     * Signs the UTF-8 bytes of data with the private key of "mauth_rsa_key" and returns the
     * signature as URL-safe Base64. For a 2048-bit key that is 256 bytes, or 342 characters.
     */
    public static String rsaSign(String data) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry("mauth_rsa_key", null)).getPrivateKey();
            // SHA256withRSA uses PKCS#1 v1.5 signature padding with SHA-256. On M and later, the
            // key spec must list both "PKCS1" and "SHA-256", as generateRSAKeyPair does, or
            // initSign rejects the key.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (SignatureException | KeyStoreException | UnrecoverableEntryException | InvalidKeyException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to rsa encrypt", e);
        }
    }
}
