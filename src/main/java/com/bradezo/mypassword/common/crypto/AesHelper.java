/*
 * Static AES helpers: AES/CBC/PKCS5Padding encryption and decryption, with keys and ciphertext
 * carried as URL-safe, unpadded, unwrapped Base64. The IV methods hash a constant seed with
 * SHA-256 many times and keep the first 16 bytes, so each one returns the same bytes on every
 * call, and getFixedAESKey likewise returns one constant key. The password-key methods talk to the
 * server through ApiClient. A digest of the salt either authenticates the request or is sent with
 * it, and the server secret that comes back is hashed with the salt into a 32-byte AES key. The
 * server secret versions from those calls are left in the two static fields for callers.
 */
package com.bradezo.mypassword.common.crypto;

import android.util.Base64;

import com.bradezo.mypassword.common.ApiClient;
import com.bradezo.mypassword.common.ApiResponse;
import com.bradezo.mypassword.common.exception.ServerException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Has no instance state; the key-derivation methods write the two static version fields, and
 * nothing in this class reads them.
 */
public class AesHelper
{
    /**
     * AES key 업데이트 시 서버에서 받은 serverSecretVersion
     */
    public static String sUpdateServerSecretVersion = null;

    /**
     * 비밀번호 암호화를 위해 요청한 서버 키 시크릿 버전
     */
    public static String sServerSecretVersion = null;

    /**
     * AES 복호화
     *
     * @param encryptData 암호화된 데이터
     * @param ivBytes     IV Value (Initial Vector)
     * @param keyBase64   Key Value
     * @return 복호화된 String
     */
    public static String aesDecrypt(String encryptData, byte[] ivBytes, String keyBase64) {
        // Key and ciphertext are decoded with the same URL_SAFE, NO_PADDING and NO_WRAP flags that
        // aesEncrypt uses, so its output, given the same key bytes and IV, decrypts back to the
        // original text. The decoded key must be 16, 24 or 32 bytes, or init throws
        // InvalidKeyException.
        try {
            // key bytes
            SecretKeySpec keySpec = new SecretKeySpec(Base64.decode(keyBase64, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "AES");
            // IV Init
            IvParameterSpec ivspec = new IvParameterSpec(ivBytes);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV must be exactly 16 bytes for CBC; any other length makes init throw
            // InvalidAlgorithmParameterException.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivspec);

            // A decoded ciphertext whose length is not a multiple of 16 raises
            // IllegalBlockSizeException, and a wrong key or IV usually fails the padding check and
            // raises BadPaddingException.
            byte[] cipherByte = cipher.doFinal(Base64.decode(encryptData, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            return new String(cipherByte, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            // Every checked failure in this method is printed and rethrown as an unchecked
            // RuntimeException with the original as its cause, so callers need no throws clause.
            e.printStackTrace();
            throw new RuntimeException("Failed to aes encrypt", e);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes encrypt", e);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes encrypt", e);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes encrypt", e);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes encrypt", e);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes encrypt", e);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes encrypt", e);
        }
    }

    /**
     * AES 암호화
     *
     * @param plainText   암호화할 데이터
     * @param ivBytes     IV Value (Initial Vector)
     * @param secretKey   Key Value
     * @return 암호화된 String
     */
    public static String aesEncrypt(String plainText, byte[] ivBytes, SecretKey secretKey) {

        // The IV is supplied by the caller, so with the same key and IV the same plaintext always
        // encrypts to the same string; the result is in the Base64 form that aesDecrypt expects.
        try {
            // IV Init
            IvParameterSpec ivspec = new IvParameterSpec(ivBytes);

            String base64String;
            // 암호화 모드 Cipher 설정
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
            // PKCS5 padding always adds 1 to 16 bytes. A 5-byte UTF-8 plaintext becomes one
            // 16-byte block, which encodes to 22 Base64 characters without padding, while a
            // 16-byte plaintext becomes 32 bytes and 43 characters.
            base64String = new String(Base64.encode(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            return base64String;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes encrypt", e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes encrypt", e);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes encrypt", e);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes encrypt", e);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes encrypt", e);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes encrypt", e);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes encrypt", e);
        }
    }

    /**
     * Fixed 암호화를 위한 SHA-256 해시값 IV 값을 생성한다.
     *
     * @return 고정 IV
     */
    public static byte[] generateAESFixedIv()
    {
        MessageDigest digest = null;
        try
        {
            // The seed is UTF-8 encoded and each of the 256 rounds hashes the previous 32-byte
            // digest, so the result depends only on the seed string.
            digest = MessageDigest.getInstance("SHA-256");
            byte[] base = "example_mauth_sha256_fixed_iv".getBytes("UTF-8");
            for (int i = 0; i < 256; i++)
            {
                base = digest.digest(base);
            }
            // Keeping the first 16 of the 32 digest bytes matches the AES block size that a CBC IV
            // must have.
            base = Arrays.copyOf(base, 16);
            return base;
        }
        catch (UnsupportedEncodingException | NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Failed sha256 hash", e);
        }
    }

    /**
     * SHA-256 해시값 IV 값을 생성한다.
     *
     * @return IV
     */
    public static byte[] generateAESIv()
    {
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance("SHA-256");

            // Unlike the other IV methods, getBytes() here uses the platform default charset, so
            // only NoSuchAlgorithmException needs catching.
            byte[] base = "example_mauth_sha256".getBytes();
            // Same 256-round chain as generateAESFixedIv, but from a different seed.
            for (int i = 0; i < 256; i++)
            {
                base = digest.digest(base);
            }
            base = Arrays.copyOf(base, 16);
            return base;
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Failed sha256 hash", e);
        }
    }

    /**
     * AES key 생성
     *
     * @return SecretKey 호출마다 새로 만든 랜덤 키
     */
    public static SecretKey generateAESKey()
    {

        try
        {
            // Each call returns a new random 256-bit key from a fresh SecureRandom. No server call
            // is involved and the key cannot be rebuilt, so whatever it encrypts can only be
            // decrypted by a caller that kept it.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            SecureRandom random = new SecureRandom();

            keyGenerator.init(256, random);
            return keyGenerator.generateKey();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes generate key", e);
        }
    }

    /**
     * Third constant IV: its own seed, UTF-8 encoded, hashed 128 times rather than 256, then cut
     * to 16 bytes.
     */
    public static byte[] generateAESPasswordIv()
    {
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance("SHA-256");
            byte[] base = "example_mauth_sha256_password_iv".getBytes("UTF-8");
            for (int i = 0; i < 128; i++)
            {
                base = digest.digest(base);
            }
            base = Arrays.copyOf(base, 16);
            return base;
        }
        catch (UnsupportedEncodingException | NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Failed sha256 --hash", e);
        }
    }

    /**
     * Derives a password AES key in two stages. The first stage hashes the fixed prefix and the
     * salt 2048 times into a 32-byte digest that depends only on authSalt. With update true, that
     * digest is posted Base64-encoded to updateServerSecret; otherwise it keys an HMAC-SHA256 over
     * a server nonce, and the HMAC is sent back through serverSecret(hmac). On code "0" the
     * returned server secret is combined with userSecretKey and the salt and hashed 2048 more
     * times into the key. Other codes throw ServerException; encoding and HMAC key errors are
     * printed and the method returns null.
     */
    public static SecretKey getPasswordAESKey(byte[] userSecretKey, String authSalt, boolean update)
    {

        try
        {
            /**
             * AES Salt
             */
            byte[] salt = Base64.decode(authSalt, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

            /**
             * SHA-256 반복 해시
             */
            String PBKDF2_MD_ALGORITHM = "SHA-256";
            int PBKDF2_ITERATIONS = 2048;
            StringBuilder builder = new StringBuilder();
            builder.append("EXAMPLE My Password");
            builder.append(new String(salt));

            byte[] digestBytes = builder.toString().getBytes("UTF-8");
            MessageDigest msgDigest = MessageDigest.getInstance(PBKDF2_MD_ALGORITHM);

            for (int i = 0; i < PBKDF2_ITERATIONS; i++)
            {
                // digest() resets msgDigest after each round, so each update starts a fresh hash
                // of the previous 32-byte result and the same instance can be reused for the
                // second stage.
                msgDigest.update(digestBytes);
                digestBytes = msgDigest.digest();
            }

            // A new builder keeps the first-stage text out of the second-stage input.
            builder = new StringBuilder();
            if (update)
            {
                ApiResponse resp = ApiClient.getInstance().updateServerSecret(Base64.encodeToString(digestBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

                // Codes are compared as strings; a non-numeric code that reaches Integer.parseInt
                // in the last else branch throws NumberFormatException instead of ServerException.
                String code = resp.getData("code");
                if (code.equalsIgnoreCase("0"))
                {
                    // 성공
                    String serverSecret = resp.getData("serverSecret");
                    // This path writes sUpdateServerSecretVersion; only the non-update and backup
                    // paths write sServerSecretVersion.
                    sUpdateServerSecretVersion = resp.getData("serverSecretVersion");
                    // The input order is prefix, user secret, server secret, salt. Changing any
                    // part or the order produces a different key, and data encrypted under the old
                    // key no longer decrypts.
                    builder.append("EXAMPLE My Password");
                    builder.append(new String(userSecretKey));
                    builder.append(serverSecret);
                    builder.append(new String(salt));

                    digestBytes = builder.toString().getBytes("UTF-8");

                    for (int i = 0; i < PBKDF2_ITERATIONS; i++)
                    {
                        msgDigest.update(digestBytes);
                        digestBytes = msgDigest.digest();
                    }

                    // The final 32-byte SHA-256 digest is used whole, giving an AES-256 key.
                    return new SecretKeySpec(digestBytes, 0, digestBytes.length, "AES");
                }
                else if (code.equalsIgnoreCase("1901"))
                {
                    throw new ServerException(resp.getData("message"), Integer.parseInt("1901"));
                }
                else if (code.equalsIgnoreCase("1902"))
                {
                    throw new ServerException(resp.getData("message"), Integer.parseInt("1902"));
                }
                else
                {
                    throw new ServerException(resp.getData("message"), Integer.parseInt(code));
                }
            }
            else
            {
                ApiClient apiClient = ApiClient.getInstance();
                // Two round trips: the first serverSecret() returns a nonce, and the second
                // carries the HMAC of that nonce.
                ApiResponse resp = apiClient.serverSecret();

                String code = resp.getData("code");
                if (code.equalsIgnoreCase("0"))
                {
                    // 성공
                    byte[] nonce = Base64.decode(resp.getData("nonce").getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

                    Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
                    // The first-stage digest is the HMAC key, so the HMAC depends only on authSalt
                    // and the nonce, not on userSecretKey.
                    SecretKeySpec secret_key = new SecretKeySpec(digestBytes, "HmacSHA256");
                    sha256_HMAC.init(secret_key);

                    byte[] hash = sha256_HMAC.doFinal(nonce);
                    // HMAC
                    String hmac = Base64.encodeToString(hash, Base64.DEFAULT).trim();
                    resp = apiClient.serverSecret(hmac);

                    code = resp.getData("code");
                    if (code.equalsIgnoreCase("0"))
                    {
                        // 성공
                        String serverSecret = resp.getData("serverSecret");
                        // Records the version of the server secret this key was built from.
                        sServerSecretVersion = resp.getData("serverSecretVersion");
                        builder.append("EXAMPLE My Password");
                        builder.append(new String(userSecretKey));
                        builder.append(serverSecret);
                        builder.append(new String(salt));

                        digestBytes = builder.toString().getBytes("UTF-8");

                        for (int i = 0; i < PBKDF2_ITERATIONS; i++)
                        {
                            msgDigest.update(digestBytes);
                            digestBytes = msgDigest.digest();
                        }

                        return new SecretKeySpec(digestBytes, 0, digestBytes.length, "AES");
                    }
                    else if (code.equalsIgnoreCase("1901"))
                    {
                        throw new ServerException(resp.getData("message"), Integer.parseInt("1901"));
                    }
                    else if (code.equalsIgnoreCase("1902"))
                    {
                        throw new ServerException(resp.getData("message"), Integer.parseInt("1902"));
                    }
                    else
                    {
                        throw new ServerException(resp.getData("message"), Integer.parseInt(code));
                    }
                }
                else
                {
                    // When the first call fails, the message falls back to errormessage if message
                    // is empty, and the code falls back to errorcode if code is empty, before the
                    // method throws.
                    String msg = resp.getData("message");
                    if (msg.isEmpty())
                        msg = resp.getData("errormessage");
                    String errorcode = code.isEmpty() ? resp.getData("errorcode") : code;
                    throw new ServerException(msg, Integer.parseInt(errorcode));
                }
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes password generate key", e);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same two-stage scheme as the non-update path of getPasswordAESKey, but without a user
     * secret, so the key depends only on authSalt and the server secret. When phoneId and
     * backupStore are both non-empty, the HMAC request also sends phoneId, unlock, backupStore and
     * useFingerPrint; otherwise plain serverSecret(hmac) is used. A failed first call throws
     * ServerException with the code only in its message.
     */
    public static SecretKey getBackupPasswordAESKey(String authSalt, String phoneId, int unlock, String backupStore, boolean useFingerPrint)
    {
        try
        {
            /**
             * AES Salt
             */
            byte[] salt = Base64.decode(authSalt, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

            /**
             * SHA-256 반복 해시
             */
            String PBKDF2_MD_ALGORITHM = "SHA-256";
            int PBKDF2_ITERATIONS = 2048;
            StringBuilder builder = new StringBuilder();
            builder.append("EXAMPLE My Password");
            builder.append(new String(salt));

            byte[] digestBytes = builder.toString().getBytes("UTF-8");
            MessageDigest msgDigest = MessageDigest.getInstance(PBKDF2_MD_ALGORITHM);

            for (int i = 0; i < PBKDF2_ITERATIONS; i++)
            {
                msgDigest.update(digestBytes);
                digestBytes = msgDigest.digest();
            }

            StringBuilder stringBuilder = new StringBuilder();

            ApiClient apiClient = ApiClient.getInstance();
            ApiResponse resp = apiClient.serverSecret();

            String code = resp.getData("code");
            if (code.equalsIgnoreCase("0"))
            {
                // 성공
                byte[] nonce = Base64.decode(resp.getData("nonce").getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

                Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
                SecretKeySpec secret_key = new SecretKeySpec(digestBytes, "HmacSHA256");
                sha256_HMAC.init(secret_key);

                byte[] hash = sha256_HMAC.doFinal(nonce);
                // HMAC
                String hmac = Base64.encodeToString(hash, Base64.DEFAULT).trim();

                if (!phoneId.isEmpty() && !backupStore.isEmpty())
                    resp = apiClient.serverSecret(hmac, phoneId, unlock, backupStore, useFingerPrint);
                else
                    resp = apiClient.serverSecret(hmac);

                code = resp.getData("code");
                if (code.equalsIgnoreCase("0"))
                {
                    // 성공
                    String serverSecret = resp.getData("serverSecret");
                    sServerSecretVersion = resp.getData("serverSecretVersion");
                    // The second-stage input is prefix, server secret, salt; it differs from
                    // getPasswordAESKey's input only by the missing user secret.
                    stringBuilder.append("EXAMPLE My Password");
                    stringBuilder.append(serverSecret);
                    stringBuilder.append(new String(salt));

                    digestBytes = stringBuilder.toString().getBytes("UTF-8");

                    for (int i = 0; i < PBKDF2_ITERATIONS; i++)
                    {
                        msgDigest.update(digestBytes);
                        digestBytes = msgDigest.digest();
                    }

                    return new SecretKeySpec(digestBytes, 0, digestBytes.length, "AES");
                }
                else if (code.equalsIgnoreCase("1901"))
                {
                    throw new ServerException(resp.getData("message"), Integer.parseInt("1901"));
                }
                else if (code.equalsIgnoreCase("1902"))
                {
                    throw new ServerException(resp.getData("message"), Integer.parseInt("1902"));
                }
                else
                {
                    throw new ServerException(resp.getData("message"), Integer.parseInt(code));
                }
            }
            else
            {
                throw new ServerException("serverSecret error:" + code);
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes password generate key", e);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fixed 암호화를 위한 고정 SecretKey 를 생성한다.
     *
     * @return SecretKey 고정키
     */
    public static SecretKey getFixedAESKey()
    {

        try
        {
            // seed 의 SHA-256 해시가 키이므로 실행마다 같은 키가 나온다.
            byte[] key = MessageDigest.getInstance("SHA-256").digest("example_mauth_aes_fixed_key".getBytes());
            // One SHA-256 digest of the seed gives 32 bytes, so this fixed key is AES-256;
            // getBytes() here uses the platform default charset.
            return new SecretKeySpec(key, "AES");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Failed to aes generate key", e);
        }
    }
}
