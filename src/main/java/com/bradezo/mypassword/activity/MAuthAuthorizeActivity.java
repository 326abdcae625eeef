/*
 * Runs one OAuth sign-in for a backup store and returns the resulting access token to the activity
 * that launched it. onCreate loads the shared preferences and reads the "backupStore" extra.
 * Dropbox or Google Drive then gets an AppAuth request, sent to the browser under request code 30
 * or 31. onActivityResult routes the browser's answer to the matching handler. That handler saves
 * the token and the chosen store in preferences, puts the token into the launch intent and returns
 * it with result 35. A cancel, and a failed Google exchange, end through handleCancelResult with
 * result 47.
 */
package com.bradezo.mypassword.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.common.util.MAuthUtil;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.VersionedBrowserMatcher;

public class MAuthAuthorizeActivity extends AppCompatActivity {
    private static final String LOG_TAG = MAuthAuthorizeActivity.class.getSimpleName();

    /**
     * Set by whichever initialize method runs, and disposed in onDestroy. It has to outlive the
     * browser round trip because the Google token exchange runs on it.
     */
    private AuthorizationService authService      = null;
    private SharedPreferences prefs                            = null;
    /**
     * A single editor from onCreate is shared by both result handlers. Each one stages the token
     * with putString and commits it together with "backupStore" through the chained apply.
     */
    private SharedPreferences.Editor prefsEditor               = null;

    private void handleDropboxResult(int requestCode, int resultCode, Intent data) {
        Log.v(LOG_TAG, "MAuthAuthorizeActivity-dropboxProcessResult()");
        Uri url = data.getData();
        Uri result = Uri.parse(url.toString().replace("#", "?"));

        String accessToken = result.getQueryParameter("access_token");

        prefsEditor.putString("MAuth_Dropbox_AccessToken",
                accessToken);
        prefsEditor.putString("backupStore",
                "MAuth_DropBox").apply();

        // The launch intent itself is sent back as the result, so its extras (secureInfos,
        // hashedPassword, backupStore) return to the caller alongside the token.
        // MAuthBackupSettingActivity reads secureInfos and hashedPassword from it.
        Intent responseIntent = getIntent();

        responseIntent.putExtra("MAuth_Dropbox_AccessToken",
                accessToken);

        // 35 is the code MAuthBackupSettingActivity treats as success.
        setResult(35, responseIntent);
        finish();
    }

    private void handleGoogleDriveResult(int requestCode, int resultCode, Intent data) {
        Log.v(LOG_TAG, "MAuthAuthorizeActivity-googleDriveProcessResult()");

        AuthorizationResponse response =
                AuthorizationResponse.fromIntent(data);

        AuthorizationException ex = AuthorizationException.fromIntent(data);
        (new AuthState()).update(response, ex);

        // A refused or failed sign-in brings an error and no response: it ends as a cancel.
        if (response == null) {
            handleCancelResult();
            return;
        }

        // The authorization code is exchanged asynchronously on authService, so this method
        // returns before any result is set. The activity stays open, with back ignored, until the
        // callback finishes it.
        authService
                .performTokenRequest(response.createTokenExchangeRequest(),
                        new AuthorizationService.TokenResponseCallback() {
                            @Override
                            public void onTokenRequestCompleted(
                                    TokenResponse response,
                                    AuthorizationException ex) {
                                if (response != null) {
                                    String accessToken = response.accessToken;

                                    prefsEditor.putString("MAuth_Google_Drive_AccessToken",
                                            accessToken);
                                    prefsEditor.putString("backupStore",
                                            "MAuth_GoogleDrive").apply();

                                    Intent responseIntent = getIntent();

                                    responseIntent.putExtra("MAuth_Google_Drive_AccessToken",
                                            accessToken);

                                    setResult(35, responseIntent);
                                    finish();

                                } else {
                                    // The token exchange failed (ex tells why): it ends as a cancel.
                                    handleCancelResult();
                                }
                            }
                        }
                );
    }

    private void processBackupStore() {
        Log.v(LOG_TAG, "MAuthAuthorizeActivity-backupProcess()");
        Intent backupIntent = getIntent();
        String backupStore = backupIntent.getStringExtra("backupStore");

        // The launcher must supply the "backupStore" extra, and the match ignores case. An
        // unrecognised value finishes the activity without setting a result.
        if (backupStore.equalsIgnoreCase("MAuth_DropBox"))
            initializeDropBox();
        else if (backupStore.equalsIgnoreCase("MAuth_GoogleDrive"))
            initializeGoogleDrive();
        else {
            Log.v(LOG_TAG, "unknown backup store!!");
            finish();
        }
    }

    private void handleCancelResult() {
        Log.v(LOG_TAG, "MAuthAuthorizeActivity-cancelProcessResult()");
        Intent resultIntent = getIntent();

        // 47 is the code MAuthBackupSettingActivity treats as canceled; the launch intent goes
        // back with its extras unchanged.
        setResult(47, resultIntent);
        finish();
    }

    private void initializeDropBox() {
        Log.v(LOG_TAG, "MAuthAuthorizeActivity-initializeDropBox()");
        Uri authorizationServiceEndpoint = Uri
                .parse("https://www.dropbox.com/oauth2/authorize");
        Uri tokenServiceEndpoint = Uri
                .parse("https://api.dropboxapi.com/oauth2/token");

        Uri redirectUri = Uri
                .parse("com.bradezo.mypassword://oauth2redirect");

        // A token endpoint is configured, but with the "token" response type the access token
        // arrives directly in the redirect and no exchange is made.
        AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(authorizationServiceEndpoint, tokenServiceEndpoint);
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                serviceConfig,
                "YOUR_DROPBOX_CLIENT_ID",
                "token",
                redirectUri
        );
        // Clearing the code verifier leaves PKCE out, so the request carries no code_challenge.
        authRequestBuilder.setCodeVerifier(null);

        AuthorizationRequest request = authRequestBuilder.build();

        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        // Only Chrome and Samsung Internet custom tabs are accepted as the browser for the sign-in
        // page.
        builder.setBrowserMatcher(new net.openid.appauth.browser.BrowserWhitelist(VersionedBrowserMatcher.CHROME_CUSTOM_TAB, VersionedBrowserMatcher.SAMSUNG_CUSTOM_TAB));

        AppAuthConfiguration appAuthConfiguration = builder.build();

        authService = new AuthorizationService(this, appAuthConfiguration);

        Intent authIntent = authService.getAuthorizationRequestIntent(request);

        // Request code 30 routes the browser's answer to handleDropboxResult.
        startActivityForResult(authIntent, 30);
    }

    private void initializeGoogleDrive() {
        Log.v(LOG_TAG, "MAuthAuthorizeActivity-initializeGoogleDrive()");
        Uri authorizationServiceEndpoint = Uri
                .parse("https://accounts.google.com/o/oauth2/v2/auth");
        Uri tokenServiceEndpoint = Uri
                .parse("https://www.googleapis.com/oauth2/v4/token");

        Uri redirectUri = Uri
                .parse("com.bradezo.mypassword://oauth2redirect");

        AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(authorizationServiceEndpoint, tokenServiceEndpoint);
        // With "code" the redirect brings an authorization code, which handleGoogleDriveResult
        // exchanges at the token endpoint.
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                serviceConfig,
                "YOUR_GOOGLE_DRIVE_CLIENT_ID",
                "code",
                redirectUri
        );
        authRequestBuilder.setCodeVerifier(null);


        String GOOGLE_DRIVE_SCOPES[] = new String[] {
                "https://www.googleapis.com/auth/drive",
                "https://www.googleapis.com/auth/drive.file",
                "https://www.googleapis.com/auth/drive.appdata" ,
                "https://www.googleapis.com/auth/drive.scripts",
                "https://www.googleapis.com/auth/drive.metadata"
        };

        authRequestBuilder.setScope(GOOGLE_DRIVE_SCOPES[0]+" "+ GOOGLE_DRIVE_SCOPES[1] +" "+ GOOGLE_DRIVE_SCOPES[2] +" "+ GOOGLE_DRIVE_SCOPES[3] +" "+ GOOGLE_DRIVE_SCOPES[4]);

        AuthorizationRequest request = authRequestBuilder.build();

        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setBrowserMatcher(new net.openid.appauth.browser.BrowserWhitelist(VersionedBrowserMatcher.CHROME_CUSTOM_TAB, VersionedBrowserMatcher.SAMSUNG_CUSTOM_TAB));

        AppAuthConfiguration appAuthConfiguration = builder.build();

        authService = new AuthorizationService(this, appAuthConfiguration);

        Intent authIntent = authService.getAuthorizationRequestIntent(request);

        // Request code 31 routes the browser's answer to handleGoogleDriveResult.
        startActivityForResult(authIntent, 31);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(LOG_TAG, "MAuthAuthorizeActivity-onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_CANCELED is checked first, whatever the request code, so a browser closed by the
        // user ends as result 47.
        if (resultCode == Activity.RESULT_CANCELED) {
            handleCancelResult();
        } else {
            if (     requestCode ==
                    30) {
                handleDropboxResult(requestCode, resultCode, data);
            } else if (requestCode ==
                    31) {
                handleGoogleDriveResult(requestCode, resultCode, data);
            } else {
                // An unrecognised request code shows a toast and is then treated as a cancel.
                MAuthUtil.centerToast(this, getString(R.string.unknown));
                handleCancelResult();
            }
        }
    }

    /**
     * Back is swallowed so the user cannot leave mid-flow. The screen closes only through finish
     * in the result handlers or in processBackupStore.
     */
    @Override
    public void onBackPressed() {
        Log.v(LOG_TAG, "MAuthAuthorizeActivity-onBackPressed()");
        // 아무일도 하지 않음.
    }

    @Override
    protected void onDestroy() {
        // Releases the browser connection held by the service. It is null when processBackupStore
        // finished on an unrecognised store.
        if (authService != null)
            authService.dispose();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "MAuthAuthorizeActivity-onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mauth_authorize);

        prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        // Preferences must be ready before processBackupStore runs, since the result handlers
        // write through prefsEditor.
        prefsEditor = prefs.edit();
        processBackupStore();
    }
}
