/*
 * Holds one server reply as a JSONObject, built either from a response body or from an error code
 * and message, and gives string access to its fields by key. Error objects use the errorcode and
 * errormessage keys, so callers read failures and normal data the same way through getData.
 */
package com.bradezo.mypassword.common;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse
{
    /**
     * Key names for callers to pass to getData; this class itself uses only the two error keys.
     */
    public static final String RESPONSE_KEY_ANDROID           = "android";
    public static final String RESPONSE_KEY_APP               = "app";
    public static final String RESPONSE_KEY_CODE              = "code";
    public static final String RESPONSE_KEY_DATA              = "data";
    public static final String RESPONSE_KEY_ERROR_CODE        = "errorcode";
    public static final String RESPONSE_KEY_ERROR_MESSAGE     = "errormessage";
    public static final String RESPONSE_KEY_ERROR_OBJECT      = "errorObject";
    public static final String RESPONSE_KEY_EXPIRE            = "expire";
    public static final String RESPONSE_KEY_FULLURL           = "fullUrl";
    public static final String RESPONSE_KEY_HOSTNAME          = "hostname";
    public static final String RESPONSE_KEY_ISSUER            = "issuer";
    public static final String RESPONSE_KEY_MESSAGE           = "message";
    public static final String RESPONSE_KEY_MINIMUM_VERSION   = "minimumVersion";
    public static final String RESPONSE_KEY_NONCE             = "nonce";
    public static final String RESPONSE_KEY_PHONE_ID          = "phoneId";
    public static final String RESPONSE_KEY_PUBLIC            = "extensionPublicKey";
    public static final String RESPONSE_KEY_STATUS            = "status";
    public static final String RESPONSE_KEY_SUBJECT           = "subject";
    public static final String RESPONSE_KEY_USAGE             = "usage";
    public static final String RESPONSE_KEY_APPINFO = "appInfo";
    public static final String RESPONSE_KEY_BACKUP_INFO = "backupInfo";

    private JSONObject body = null;

    /**
     * Body text that is not valid JSON gives the errorcode 1003 / errormessage object instead.
     */
    public ApiResponse(String contents) {
        try {
            body = new JSONObject(contents);
        } catch (JSONException e) {
            e.printStackTrace();
            // Reuses the error constructor, so a body that is not JSON looks the same as a
            // transport failure with code 1003.
            body = new ApiResponse(1003, e.getMessage()).body;
        }
    }

    /**
     * statusCode may be an HTTP status or one of ApiClient's own codes 1001, 1003 or 1004.
     */
    public ApiResponse(int statusCode, String message) {
        try {
            body = new JSONObject();
            body.put(RESPONSE_KEY_ERROR_CODE, statusCode);
            body.put(RESPONSE_KEY_ERROR_MESSAGE, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String jsonToString() {
        return (body != null) ? body.toString() : "";
    }

    /**
     * Returns "" when the key is absent. Android's org.json coerces non-string values, so
     * errorcode 500 reads back as "500".
     */
    public String getData(String key) {
        String value = "";

        try {
            value = body.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Replaces any value already stored under the key.
     */
    public void setData(String key, String value) {
        try {
            body.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
