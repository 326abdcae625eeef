/*
 * Shows the app's help page in a WebView and lets the page talk back to the activity. JavaScript
 * is enabled with a bridge object named "MyPassword", whose close() finishes the activity. Page
 * confirm() calls are answered through a native dialog, and plain http links are handed to another
 * app. File access is switched off and caching is disabled, so each visit loads the page from the
 * network.
 */
package com.bradezo.mypassword.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradezo.mypassword.R;

public class MAuthHelpActivity extends AppCompatActivity {
    private static final String LOG_TAG = MAuthHelpActivity.class.getSimpleName();
    private WebView webView = null;

    /**
     * The dialog cannot be cancelled, so it closes only through OK or Cancel. The page's pending
     * confirm() therefore always receives confirm or cancel on its JsResult.
     */
    private AlertDialog showConfirmDialog(WebView view, String url, String message, final JsResult result) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(view.getContext());

        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }
        );
        alertBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }
        );
        alertBuilder.setCancelable(false);
        AlertDialog alertDialog = alertBuilder.create();

        alertDialog.show();
        return alertDialog;
    }

    private void initializeWebView() {
        Log.v(LOG_TAG, "MAuthHelpActivity-initializeWebView()");
        // get the webview
        webView = (WebView)findViewById(R.id.help_webview);
        // to enable debugging
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Kitkat + 에서는 WebView 모드 설정.
            WebView.setWebContentsDebuggingEnabled(
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        // The page gets no access to local files, and on Jelly Bean and later, file URLs cannot
        // reach other origins.
        webView.getSettings().setAllowFileAccess(false);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        // Page script reaches the bridge as window.MyPassword, and only methods marked
        // @JavascriptInterface are visible to it.
        webView.addJavascriptInterface(new JavascriptBridge(), "MyPassword");

        // shows JavaScript confirm() as a native dialog
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
                showConfirmDialog(view, url, message, result);

                // Returning true tells the WebView this confirm is being handled here, so it shows
                // no dialog of its own.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handledHttpUrl = false;
                // regular http link opened with external app.
                if (url != null && url.startsWith("http://")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    );
                    handledHttpUrl = true;
                }

                return handledHttpUrl;
            }
        });

        // A hardware layer is used on KitKat and later, and a software layer on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.loadUrl("https://help.example/tutorial/app.html");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "MAuthHelpActivity-onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mauth_help);
        initializeWebView();
    }

    /**
     * Exposed to the page as "MyPassword"; page script calls MyPassword.close() to end the help
     * screen.
     */
    private class JavascriptBridge {

        @JavascriptInterface
        public void close() {
            MAuthHelpActivity.this.finish();
        }
    }
}
