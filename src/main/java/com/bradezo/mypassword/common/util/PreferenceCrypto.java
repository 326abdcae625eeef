/*
 * Encrypts and decrypts the user's JSON data with AES, both in the default SharedPreferences and
 * in a backup on Dropbox or Google Drive. For local data, an RSA-protected seed stored as
 * encryptedKey is combined with the passcode to derive the AES key, and the result is kept under
 * secureInfos. Local reads and writes need an active SessionManager session first. Backups derive
 * their key from the passcode and the chosen store and move through CloudStorageClient, with
 * failures thrown rather than returned.
 */
package com.bradezo.mypassword.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.bradezo.mypassword.common.CloudStorageClient;
import com.bradezo.mypassword.common.crypto.AesHelper;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.exception.AuthTimeoutException;
import com.bradezo.mypassword.common.exception.ServerException;

import java.util.Random;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Note :
 * sharedPreference 의 내용, 사용자 정보에 관한 모든것들은 Encrypted 된 상태로 저장해야한다.
 */
public class PreferenceCrypto {

    /**
     * passcode 정보를 기반으로 preference 를 encrypt 한다.
     * base64 flag 는 11 (NO_WRAP | URL_SAFE | NO_PADDING).
     *
     * @param context
     * @param passcode
     */
    public static void encryptPreferenceInfo(Context context, JSONArray obj, String passcode) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The session is checked before the passcode, so an expired session raises
        // AuthTimeoutException even with a missing passcode, and the cached one-time password is
        // dropped first so no stale PIN outlives the session.
        if ( !SessionManager.getInstance().isActive() ){

            SessionManager.setOnetimePassword(null);

            throw new AuthTimeoutException("time over");
        }
        if (passcode == null || passcode != null && passcode.isEmpty()) {
            throw new RuntimeException("auth password isEmpty!!");
        }

        // Only PIN, fingerprint and pattern unlock types can encrypt; any other setting throws at
        // the else branch and nothing is written.
        if (MAuthUtil.isPinAuth(context) || MAuthUtil.isFingerPrintAuth(context) || MAuthUtil.isPatternAuth(context)) {
            byte[] aesIV = AesHelper.generateAESPasswordIv();

            // password -> iv + aes key
            String encryptedKey = sharedPreferences.getString("encryptedKey", "");
            // The stored encryptedKey is RSA-decrypted and Base64-decoded into the seed that, with
            // the passcode, yields the AES key; decryptPreferenceInfo repeats the same derivation,
            // so both must stay in step.
            byte[] initialAesSeed = Base64.decode(RsaCrypto.rsaDecryptForRandom(encryptedKey), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
            SecretKey desKey = AesHelper.getPasswordAESKey(initialAesSeed, passcode, false);


            String encryptedData = AesHelper.aesEncrypt(obj.toString(), aesIV, desKey);

            // 지문 인증일 경우 passcode 를 RSA 로 암호화해서 저장.
            if (MAuthUtil.isFingerPrintAuth(context)) {
                // Fingerprint unlock additionally stores the passcode RSA-encrypted under
                // encryptedFingerPrintDerivedPin, applied before secureInfos is written.
                String fingerPrintPin = RsaCrypto.rsaEncryptForFingerPrintPin(passcode);
                editor.putString("encryptedFingerPrintDerivedPin", fingerPrintPin).apply();
            }

            // preferences 를 저장
            editor.putString("secureInfos", encryptedData).apply();
        } else {
            throw new RuntimeException("Failed unknown auth type");
        }
    }

    /**
     * passcode 를 기반으로 암호화된 preference 정보를 반환한다.
     * base64 flag 는 11 (NO_WRAP | URL_SAFE | NO_PADDING).
     *
     * @param context
     */
    public static JSONArray decryptPreferenceInfo(Context context, String passcode) throws JSONException {

        // preference 에 저장되어 있는
        // 1. 암호화된 key
        // 2. 암호화된 데이터
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing data defaults to empty, and the check below then returns an empty array before
        // any session or passcode check, so a device with nothing saved reads as an empty list.
        String encryptedData = sharedPreferences.getString("secureInfos", ""); // 암호화된 데이터

        String encryptedKey = sharedPreferences.getString("encryptedKey", "");
        if (encryptedData.isEmpty()) {
            return new JSONArray();
        } else {

            if ( !SessionManager.getInstance().isActive() ){
                SessionManager.setOnetimePassword(null);

                throw new AuthTimeoutException("time over");
            }

            if( passcode == null || (passcode != null && passcode.isEmpty()) ) {
                // Ending the session here makes every later call fail the isActive check until the
                // session is restarted.
                SessionManager.getInstance().terminate();
                throw new RuntimeException("인증이 필요 합니다.");
            } else if (MAuthUtil.isPinAuth(context) || MAuthUtil.isPatternAuth(context) || MAuthUtil.isFingerPrintAuth(context)) {
                // Same seed and key derivation as encryptPreferenceInfo, which the stored data
                // must have been encrypted with.
                byte[] initialAesSeed = Base64.decode(RsaCrypto.rsaDecryptForRandom(encryptedKey), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
                SecretKey desKey = AesHelper.getPasswordAESKey(initialAesSeed, passcode, false);

                String serverSecretVersion = sharedPreferences.getString("updateServerSecretVersion", "");
                // The version saved as updateServerSecretVersion must equal
                // AesHelper.sServerSecretVersion ignoring case, or decryption is refused with
                // ServerException code 1403 before any data is touched.
                if (!serverSecretVersion.equalsIgnoreCase(AesHelper.sServerSecretVersion)) {
                    throw new ServerException("serverSecretVersion not match", 1403);
                }
                // The key is handed over as Base64 text with the same flags used for the seed, and
                // the IV comes from generateAESPasswordIv as on encryption; the decrypted text
                // must be a JSON array or the JSONArray constructor throws JSONException.
                String decryptStr = AesHelper.aesDecrypt(encryptedData, AesHelper.generateAESPasswordIv(), Base64.encodeToString(desKey.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));
                return new JSONArray(decryptStr);
            } else {
                throw new RuntimeException("auth unknown auth");
            }
        }
    }

    /**
     * @param context
     * @return 3rd part 에 업로드된 백업 파일을 다운로드 받아, 패스워드를 기반으로 복호화 시킴.
     */
    public static String decryptBackupFrom3rdParty(Context context, String passcode) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A null passcode is not guarded here and fails with NullPointerException on isEmpty.
        if (passcode.isEmpty()) {
            throw new RuntimeException("auth password empty");
        }

        String backupStore = sharedPreferences.getString("backupStore", "");

        // The key uses the passcode and store name with an empty phone id, unlock type -1 and
        // fingerprint off.
        SecretKey desKey = AesHelper.getBackupPasswordAESKey(passcode, "", -1, backupStore, false);
        CloudStorageClient client = CloudStorageClient.getInstance();

        byte[] tempIv = AesHelper.generateAESPasswordIv();
        String dropboxAccessToken = sharedPreferences.getString("MAuth_Dropbox_AccessToken", "");
        String googleAccessToken = sharedPreferences.getString("MAuth_Google_Drive_AccessToken", "");

        String backupFile = "";
        // The store name is matched ignoring case and its access token must be present; an unset
        // store or a missing token ends at the exception below.
        if (backupStore.equalsIgnoreCase("MAuth_DropBox") && !dropboxAccessToken.isEmpty()) {
            backupFile = client.downloadFromDropBox(dropboxAccessToken);
            return AesHelper.aesDecrypt(backupFile, tempIv, Base64.encodeToString(desKey.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));
        } else if (backupStore.equalsIgnoreCase("MAuth_GoogleDrive") && !googleAccessToken.isEmpty()) {
            backupFile = client.downloadFromGoogleDrive(googleAccessToken);
            return AesHelper.aesDecrypt(backupFile, tempIv, Base64.encodeToString(desKey.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));
        } else {
            throw new RuntimeException("Failed auth master pin");
        }
    }

    /**
     * 백업 데이터를 upload 한다.
     *
     * @param context
     * @param list
     * @return
     */
    public static boolean encryptBackupTo3rdParty(Context context, JSONArray list, String passcode) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (passcode.isEmpty()) {
            throw new RuntimeException("auth password empty");
        }
        try {
            String backupStore = sharedPreferences.getString("backupStore", "");
            String phoneId = sharedPreferences.getString("MAuth_Phone_Id", "");

            // Both a chosen backup store and a phone id must be saved before anything is encrypted
            // or uploaded.
            if (backupStore.isEmpty() || phoneId.isEmpty()) {
                throw new RuntimeException("Failed auth encrypt upload");
            } else {
                byte[] tempIv = AesHelper.generateAESPasswordIv();

                // The stored unlock type, -1 when unset, and the fingerprint flag feed the key
                // derivation below.
                int unlockType = sharedPreferences.getInt("mauth_unlock_key", -1);
                boolean useFingerPrint = sharedPreferences.getBoolean("useFingerPrint", false); // 현재 사용자가 지문을 사용했는지에 대한 여부

                SecretKey desKey = AesHelper.getBackupPasswordAESKey(passcode, "", unlockType, backupStore, useFingerPrint);
                if (desKey == null) {
                    throw new RuntimeException("Failed auth encrypt upload");
                }

                String encryptedData = AesHelper.aesEncrypt(list.toString(), tempIv, desKey);
                CloudStorageClient client = CloudStorageClient.getInstance();
                String dropboxAccessToken = sharedPreferences.getString("MAuth_Dropbox_AccessToken", "");
                String googleAccessToken = sharedPreferences.getString("MAuth_Google_Drive_AccessToken", "");
                if (backupStore.equalsIgnoreCase("MAuth_DropBox") && !dropboxAccessToken.isEmpty()) {
                    JSONObject metaData = client.uploadToDropBox(context, encryptedData, dropboxAccessToken);
                    // The Dropbox reply reports failure through an error_summary field, whose text
                    // becomes the exception message.
                    if (metaData.has("error_summary")) {
                        throw new RuntimeException(metaData.getString("error_summary"));
                    }
                } else if (backupStore.equalsIgnoreCase("MAuth_GoogleDrive") && !googleAccessToken.isEmpty()) {
                    JSONObject metaData = client.uploadToGoogleDrive(context, encryptedData, googleAccessToken);
                    // Google Drive reports failure as an error object; its message field becomes
                    // the exception message, and a missing field raises JSONException, caught
                    // below.
                    if (metaData.has("error")) {
                        JSONObject meta = metaData.getJSONObject("error");
                        throw new RuntimeException(meta.getString("message"));
                    }
                } else {
                    throw new RuntimeException("Failed auth encrypt upload");
                }

                // phoneId 를 사용한 backup key 를 생성한다.
                SecretKey phoneIdKey = AesHelper.getBackupPasswordAESKey(passcode, phoneId, unlockType, backupStore, useFingerPrint);
                // Reached only after a successful upload: every failure path throws, so the method
                // never returns false.
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed auth JSONException");
        }

    }

    /**
     * 길이 0~39 의 임의 문자열(문자 코드 32~127)을 생성한다.
     *
     * @return
     */
    public static String generateRandomString() {
        Random random = new Random();
        StringBuilder builder = new StringBuilder();
        int max = 40;
        int length = random.nextInt(max);

        for (int index = 0; index < length; index++) {
            // Draws 0 to 95 and shifts by 32, so a draw of 0 gives a space and 95 gives code 127.
            int radmonNum = random.nextInt(96) + 32;
            builder.append((char) radmonNum);
        }
        return builder.toString();
    }
}
