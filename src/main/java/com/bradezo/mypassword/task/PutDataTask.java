/*
 * Sends one stored credential to a requesting channel after unlocking the local store.
 * doInBackground gets the PIN, either as passed in or by RSA-decrypting the fingerprint-protected
 * copy in preferences, and decrypts and sorts the saved records with it. It then finds the
 * matching record by id when the request carries issuer and subject, or by URL otherwise. putData
 * encrypts that record's id and password with a fresh AES key, wraps the key with the channel's
 * RSA public key and posts both through ApiClient. The server outcome goes to the handler as
 * message 16 or 17. onPostExecute handles failures only: a toast when an error message was set, or
 * the PIN popup when none was.
 */
package com.bradezo.mypassword.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.RSAKey;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.common.ApiClient;
import com.bradezo.mypassword.common.ApiResponse;
import com.bradezo.mypassword.common.crypto.AesHelper;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.exception.AuthTimeoutException;
import com.bradezo.mypassword.common.exception.FingerprintException;
import com.bradezo.mypassword.common.exception.ServerException;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.handler.MainHandler;

import java.security.PublicKey;
import java.text.ParseException;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PutDataTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = PutDataTask.class.getSimpleName();
    private ApiResponse credentialData = null;
    private String pin = null;
    private String errorMessage = null;
    private MAuthMainActivity activity = null;
    private MainHandler fragment = null;
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor preferencesEditor = null;
    /**
     * The record last visited by a search loop. putData reads its password and url, so it has to
     * point at the matched record when putData runs; the loops return right after the match, which
     * keeps it there.
     */
    private JSONObject currentItem = null;

    public PutDataTask(final MainHandler fragment, final ApiResponse credentialData, final String pin) {
        super();
        Log.v(TAG, "PutDataTask()");
        this.fragment = fragment;
        // The cast throws ClassCastException unless the handler's activity is an
        // MAuthMainActivity.
        this.activity = (MAuthMainActivity) this.fragment.getActivity();
        this.credentialData = credentialData;
        this.pin = pin;

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        this.preferencesEditor = this.preferences.edit();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Log.v(TAG, "PutDataTask-doInBackground()");
        boolean ret = false;
        try {
            // A null or empty PIN selects the fingerprint path, which decrypts the stored PIN
            // instead.
            if (TextUtils.isEmpty(this.pin)) {
                String encryptedFingerPrintDerivedPin =
                        this.preferences.getString("encryptedFingerPrintDerivedPin", "");
                if (TextUtils.isEmpty(encryptedFingerPrintDerivedPin)) {
                    errorMessage = "can not found fingerprint encrypted pin";
                    return false;
                }
                // Overwriting the field also hands the recovered PIN to popupPasswordWindow in
                // onPostExecute.
                this.pin = RsaCrypto.rsaDecryptForFingerPrintPin(encryptedFingerPrintDerivedPin);
            }

            // 검색 후 정보 사용 요청할 비밀번호 임시 저장
            SessionManager.setOnetimePassword(this.pin);

            // pin으로 데이터를 복호화한다.
            JSONArray secureInfos = PreferenceCrypto.decryptPreferenceInfo(this.activity, this.pin);
            String secureInfosString = secureInfos.toString();
            // 정렬 번호 순으로 정렬한다.
            JSONArray sortedInfos = MAuthUtil.sortArrayCreated(this.activity, secureInfosString);
            // The record count is saved before the search, so it is updated even when nothing
            // matches.
            this.preferencesEditor.putInt("count", sortedInfos.length()).apply();

            boolean subscribe = preferences.getBoolean("subscribe", false);

            String credentialId = this.credentialData.getData("issuer");
            String onePasswordId = this.credentialData.getData("subject");

            // credentialId 와 onePasswordId가 있으면 onepassword로 검색하고, 없으면 url로 검색한다.
            if (!TextUtils.isEmpty(credentialId) && !TextUtils.isEmpty(onePasswordId)) {
                // 원패스워드라 아이디로 비교
                for (int i = 0, len = sortedInfos.length(); i < len; i++) {
                    JSONObject record = sortedInfos.getJSONObject(i);
                    this.currentItem = sortedInfos.getJSONObject(i);
                    String id = record.getString("id");

                    // The comparison ignores case and the first matching position wins.
                    if (id.equalsIgnoreCase(onePasswordId)) {
                        // 구독하지 않은 경우 최대 10개까지만 사용 가능하도록 제한
                        if (!subscribe && i > 9) {
                            this.errorMessage = this.activity.getString(R.string.lock_password_need_subscribe);
                            return false;
                        } else {
                            return this.putData(onePasswordId);
                        }
                    }
                }
            }
            else {
                // url로 비교한다.
                for (int i = 0, len = sortedInfos.length(); i < len; i++) {
                    JSONObject record = sortedInfos.getJSONObject(i);
                    this.currentItem = sortedInfos.getJSONObject(i);
                    String url = record.optString("url");

                    // optString gives an empty string for a record without "url", so such a record
                    // is never taken for a non-empty hostname.
                    if (url.equalsIgnoreCase(this.credentialData.getData("hostname"))) {
                        // 구독하지 않은 경우 최대 10개까지만 사용 가능하도록 제한
                        if (!subscribe && i > 9) {
                            this.errorMessage = this.activity.getString(R.string.lock_password_need_subscribe);
                            return false;
                        } else {
                            return this.putData(record.getString("id"));
                        }
                    }
                }
            }

            // No match leaves errorMessage null, so onPostExecute opens the PIN popup instead of a
            // toast.
            return false;
        } catch (FingerprintException e) {
            e.printStackTrace();
            this.errorMessage = this.activity.getString(R.string.add_fingerprint_warning_msg);
            // A fingerprint failure also turns off "useFingerPrint" in preferences.
            this.preferencesEditor.putBoolean("useFingerPrint", false).apply();
        } catch (AuthTimeoutException e) {
            e.printStackTrace();
            this.errorMessage = this.activity.getString(R.string.timeout_authorize);
        } catch (JSONException e) {
            e.printStackTrace();
            this.errorMessage = "MSG_PUT_DATA JSON Parser error:" + e.getMessage();
        } catch (ServerException e) {
            e.printStackTrace();
            this.errorMessage = MAuthUtil.checkError(e, this.activity, this.fragment);
            if (this.errorMessage == null) {
                this.errorMessage = this.activity.getString(R.string.disconnect_relogin);
            }
        }

        // Reached only from the catch blocks, each of which sets errorMessage, so a toast follows.
        return ret;
    }

    @Override
    protected void onPostExecute(Boolean ret) {
        Log.v(TAG, "PutDataTask-onPostExecute()");
        super.onPostExecute(ret);

        // A true result needs nothing here, because putData already messaged the handler.
        if (!ret) {
            // 오류 메시지가 없는 경우 무조건 pin 비밀번호 입력 창 오픈
            if (this.errorMessage == null) {
                this.activity.popupPasswordWindow(this.credentialData, this.pin);
            }
            else{
                // 오류 메시지 팝업
                MAuthUtil.centerToast(this.activity, this.errorMessage);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        Log.v(TAG, "PutDataTask-onPreExecute()");
        super.onPreExecute();
    }

    /**
     * Returns true once the request has been sent, whatever code the server gave back, since that
     * result travels by handler message. It returns false only when key parsing, JSON or JOSE work
     * throws, with the exception text as errorMessage.
     */
    private boolean putData(String accountId) {
        Log.v(TAG, "PutDataTask-onPreExecute()");
        boolean ret = false;
        try {
            // 1. 채널 공개키를 파싱
            PublicKey channelPublicKey = RSAKey.parse(
                    this.credentialData.getData("extensionPublicKey")
            ).toRSAPublicKey();

            // 2. 요청 데이터 생성
            String extensionPassword = this.currentItem.getString("password");
            String channelHash = this.preferences.getString("QRCode", "");

            // The channel hash is removed once read, so a later call in the same session reads ""
            // unless "QRCode" is stored again.
            this.preferencesEditor.remove("QRCode").apply();

            // 3. AES 키로 계정 정보를 암호화하고, 채널 공개키로 AES 키를 암호화
            String publicKeyString = Base64.encodeToString(channelPublicKey.getEncoded(), Base64.DEFAULT);

            JSONObject putDataObject = new JSONObject();
            putDataObject.put("id", accountId);
            putDataObject.put("password", extensionPassword);

            String originUrl = this.currentItem.optString("url");
            long now = System.currentTimeMillis();

            // "order" is a JSON object mapping each record URL to its last use time in
            // milliseconds. Using a record with url a.com at time 5000 stores {"a.com":5000},
            // replacing any earlier time for that URL. A record without a URL is stored under "".
            if (this.preferences.contains("order")) {
                String order = this.preferences.getString("order", "");
                JSONObject orderObject = new JSONObject(order);
                orderObject.put(originUrl, now);
                this.preferencesEditor.putString("order", orderObject.toString()).apply();
            } else {
                JSONObject orderObject = new JSONObject();
                orderObject.put(originUrl, now);
                this.preferencesEditor.putString("order", orderObject.toString()).apply();
            }

            byte[] iv = AesHelper.generateAESIv();
            SecretKey aesKey = AesHelper.generateAESKey();
            String aesData = AesHelper.aesEncrypt(putDataObject.toString(), iv, aesKey);
            byte[] encodedKey = aesKey.getEncoded();
            String encryptedKey = RsaCrypto.rsaEncrypt(encodedKey, publicKeyString);
            // The request body is the AES ciphertext and the RSA-wrapped AES key joined by one
            // comma.
            String encData = aesData + "," + encryptedKey;

            ApiClient apiClient = ApiClient.getInstance();
            ApiResponse channelResponse = apiClient.putData(channelHash, encData);

            Message msg;

            // A response code of "0" sends an empty message 16. Any other code sends message 17
            // carrying the whole response.
            if (channelResponse.getData("code").equalsIgnoreCase("0")) {
                msg = this.fragment.obtainMessage(16);
                this.fragment.sendMessage(msg);
            } else {
                msg = fragment.obtainMessage(17, channelResponse);
                fragment.sendMessage(msg);
            }
            ret = true;
        } catch (ParseException | JSONException | JOSEException e) {
            e.printStackTrace();
            this.errorMessage = e.getMessage();
        }
        return ret;
    }
}
