/*
 * Shows a privacy policy web page under a toolbar whose back arrow closes the screen. onCreate
 * sets the layout, installs the toolbar as the support action bar, and then loads the page into
 * the WebView.
 */
package com.bradezo.mypassword.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;

import com.bradezo.mypassword.R;

public class MAuthTermsActivity extends AppCompatActivity {
    private static final String logTag = MAuthTermsActivity.class.getSimpleName();

    private WebView termsWebView = null;

    /**
     * 상단ToolBar 초기화 및 색상 변경
     */
    private void initializeActionBar() {
        Log.v(logTag, "MAuthTermsActivity-initializeActionBar()");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.MyPasswordColor));

        // This is read after setSupportActionBar, so the up indicator and the back icon apply to
        // the toolbar installed just above.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(logTag, "MAuthTermsActivity-onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mauth_terms);

        initializeActionBar();

        termsWebView = (WebView) findViewById(R.id.terms_webview);
        // The WebView gets no client or settings here, so the page loads with WebView defaults
        // each time the activity is created.
        termsWebView.loadUrl("https://www.privacy-site.example/privatePolicy.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(logTag, "MAuthTermsActivity-onOptionsItemSelected()");
        // The up arrow (android.R.id.home) closes the activity; the call still goes on to the
        // superclass, and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
