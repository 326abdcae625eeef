/*
 * Wraps the app's server endpoints as blocking HTTP requests through OkHttp, and returns an
 * ApiResponse in every case instead of throwing. Each public method packs its arguments into a
 * JSONObject and hands the JSON text to get or post. Both of those go through send, which turns
 * GET parameters into a query string and sends POST parameters as a JSON body. Failures become
 * ApiResponse error objects: 1001 when building the request JSON fails, 1003 for I/O and other
 * errors, 1004 for a call on the main thread, and the HTTP status for failures other than 403.
 */
package com.bradezo.mypassword.common;

import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.bradezo.mypassword.MAuthApplication;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see ApiResponse
 */
public class ApiClient {
    /**
     * Content type given to every POST body built in send.
     */
    public static final MediaType sJSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Built when the class is first used, which runs the constructor and asks MAuthApplication for
     * its client at that moment; getInstance hands out this object.
     */
    private static final ApiClient instance = new ApiClient(); // Singleton

    /**
     * Each endpoint path below is appended to this base to form the full URL passed to get or
     * post.
     */
    private final String baseUrl = "https://www.service.example";
    private final String deviceRegisterPath = "/apps/deviceRegister";
    private final String deviceLoginPath = "/apps/deviceLogin";
    private final String registerPath = "/apps/register";
    private final String loginPath = "/apps/login";
    private final String handleQRPath = "/apps/handleQR";
    private final String checkQRPath = "/apps/checkQR";
    private final String putDataPath = "/apps/putData";
    private final String getDataPath = "/apps/getData";
    private final String updateServerSecretPath = "/apps/updateServerSecret";
    private final String serverSecretPath = "/apps/serverSecret";
    private final String versionPath = "/version";
    private OkHttpClient client = null;

    /**
     * send uses this client for every call; a null client would make each call fail with 1003
     * through the generic catch.
     */
    public ApiClient() {
        client = MAuthApplication.getClient();
    }

    /**
     * GET helper. params may be null; otherwise it must be JSON object text, whose values become
     * query parameters.
     */
    private ApiResponse get(String path, String params) {
        return send(path, params, "GET");
    }

    /**
     * execute() runs the call synchronously, so this blocks the calling thread until the server
     * answers or the call fails; on Android's main thread it returns code 1004 instead.
     */
    private ApiResponse send(String path, String params, String method) {
        ApiResponse result;
        Response response;

        try {
            // Only POST carries a body. The comparison ignores case, so any other method string
            // takes the query-string path.
            if (method.equalsIgnoreCase("POST")) {
                RequestBody body = RequestBody.create(sJSON, params);
                response = client.newCall(new Request.Builder().url(path).method(method, body).build()).execute();
            } else {
                if (params != null) {
                    // GET parameters are passed as query parameters
                    HttpUrl.Builder uriBuilder = HttpUrl.parse(path).newBuilder();
                    JSONObject json = new JSONObject(params);

                    // Example: params {"qrCode":"abc"} turns the URL into path?qrCode=abc, with
                    // OkHttp encoding each key and value; getString turns non-string values into
                    // their text form.
                    for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        String value = json.getString(key);
                        uriBuilder.addQueryParameter(key, value);
                    }

                    response = client.newCall(new Request.Builder().url(uriBuilder.build()).get().build()).execute();
                } else
                    response = client.newCall(new Request.Builder().url(path).method(method, null).build()).execute();
            }

            // Success and 403 bodies are both parsed as JSON, so a 403 reaches the caller with the
            // server's own error content rather than a status-only object; a body that is not JSON
            // falls back to errorcode 1003 inside ApiResponse.
            if (response.isSuccessful())
                result = new ApiResponse(response.body().string());
            else {
                if (response.code() == 403)
                    result = new ApiResponse(response.body().string());
                else {
                    // Other failures keep only the status and reason phrase, e.g. a 500 becomes
                    // errorcode 500 with that message; close releases the unread body.
                    result = new ApiResponse(response.code(), response.message());
                    response.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = new ApiResponse(1003, e.getMessage());
        } catch (NetworkOnMainThreadException n) {
            n.printStackTrace();
            result = new ApiResponse(1004, n.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result = new ApiResponse(1003, e.getMessage());
        }

        return result;
    }

    /**
     * POST helper; params is sent unchanged as the JSON body.
     */
    private ApiResponse post(String path, String params) {
        return send(path, params, "POST");
    }

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * QR code check
     */
    public ApiResponse checkQR(String qrcId) {
        // Sends the id as the qrCode query parameter; if building the JSON throws, no request is
        // made and errorcode 1001 is returned, the same pattern every method below follows.
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("qrCode", qrcId);

            result = get(baseUrl + checkQRPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;
    }

    /**
     * device login check
     */
    public ApiResponse deviceLogin() {
        ApiResponse result;

        // With null params, send issues a bare GET to this endpoint with no query string.
        result = get(baseUrl + deviceLoginPath, null);
        return result;
    }

    /**
     * Same endpoint as the no-argument overload, but as a POST carrying phone and credential in
     * the body.
     */
    public ApiResponse deviceLogin(String phoneId, String credential) {
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("phone", phoneId);
            params.put("credential", credential);

            result = post(baseUrl + deviceLoginPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;
    }

    public ApiResponse deviceRegister(String phoneId, String phoneName) {
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("phone", phoneId);
            params.put("name", phoneName);

            result = post(baseUrl + deviceRegisterPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;

    }

    /**
     * Same body as the two-argument overload plus a passcode field, posted to the same endpoint.
     */
    public ApiResponse deviceRegister(String phoneId, String phoneName, String passcode) {
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("phone", phoneId);
            params.put("name", phoneName);
            params.put("passcode", passcode);

            result = post(baseUrl + deviceRegisterPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;

    }

    /**
     * GET with qrCode as the query parameter, like checkQR but against the getData endpoint.
     */
    public ApiResponse getData(String qrId) {
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("qrCode", qrId);

            result = get(baseUrl + getDataPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;

    }

    public ApiResponse getSiteImage(String imgCode) {
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("code", imgCode);

            result = post(baseUrl + loginPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;
    }

    /**
     * type is always "android"; both values travel as query parameters.
     */
    public ApiResponse getVersion(String currentVersion) {
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("type", "android");
            params.put("currentVersion", currentVersion);

            result = get(baseUrl + versionPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;
    }

    /**
     * QR code handling
     */
    public ApiResponse handleQR(String key) {
        // POSTs the key in the body under qrCode, where checkQR sends it as a query parameter.
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("qrCode", key);

            result = post(baseUrl + handleQRPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;

    }

    /**
     * GET form with only the phone value as a query parameter; the two-argument overload POSTs it
     * together with signedNonce.
     */
    public ApiResponse login(String hashedPhone) {
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("phone", hashedPhone);

            result = get(baseUrl + loginPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;

    }

    public ApiResponse login(String hashedPhone, String token) {
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("phone", hashedPhone);
            params.put("signedNonce", token);

            result = post(baseUrl + loginPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;

    }

    /**
     * Sends data for a QR code
     */
    public ApiResponse putData(String extensionId, String enc) {
        // Body example: {"qrCode": extensionId, "data": enc}, with enc sent as a plain string
        // field.
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("qrCode", extensionId);
            params.put("data", enc);

            result = post(baseUrl + putDataPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;
    }

    /**
     * Phone Register
     */
    public ApiResponse register(String hashedPhone, String phoneName) {
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("phone", hashedPhone);
            params.put("name", phoneName);

            result = post(baseUrl + registerPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;

    }

    /**
     * Phone Register
     */
    public ApiResponse register(String hashedPhone,
                                String phoneName,
                                String signedNonce,
                                String appPublicKey,
                                String appInfo,
                                String beforeAppInfo) {
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("phone", hashedPhone);
            params.put("name", phoneName);
            params.put("signedNonce", signedNonce);
            // appPublicKey must be JSON object text and is embedded as a nested object; text that
            // is not a JSON object throws here and yields 1001.
            params.put("appPublicKey", new JSONObject(appPublicKey));
            params.put("appInfo", appInfo);

            // When beforeAppInfo is null or empty the field is left out of the body entirely,
            // rather than sent as an empty string.
            if (!TextUtils.isEmpty(beforeAppInfo)) {
                params.put("beforeAppInfo", beforeAppInfo);
            }

            result = post(baseUrl + registerPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;

    }

    /**
     * GET form with no parameters; the overloads below POST to the same endpoint.
     */
    public ApiResponse serverSecret() {
        ApiResponse result;

        result = get(baseUrl + serverSecretPath, null);
        return result;
    }

    public ApiResponse serverSecret(String hashedNonce) {
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("hashedNonce", hashedNonce);

            result = post(baseUrl + serverSecretPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;
    }

    public ApiResponse serverSecret(String nonceData, String phoneId, int unlock, String backupStore, boolean useFingerPrint) {
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            params.put("hashedNonce", nonceData);
            params.put("phoneId", phoneId);

            JSONObject backupInfo = new JSONObject();
            backupInfo.put("unlock", unlock);
            backupInfo.put("backupStore", backupStore);
            backupInfo.put("useFingerPrint", useFingerPrint);
            // backupInfo goes in as a string holding JSON, not as a nested object, so the body
            // carries its JSON text as an escaped string value, unlike appPublicKey in register.
            params.put("backupInfo", backupInfo.toString());

            result = post(baseUrl + serverSecretPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;
    }

    public ApiResponse updateServerSecret(String nonce) {
        ApiResponse result;

        try {
            JSONObject params = new JSONObject();
            // The argument is sent under the sharedDerivedPin key.
            params.put("sharedDerivedPin", nonce);

            result = post(baseUrl + updateServerSecretPath, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new ApiResponse(1001, e.getMessage());
        }
        return result;
    }

}
