/*
 * Opens, in a WebView, the site whose address (without scheme) comes in the intent's "url" extra,
 * and adds a remote script to each finished page until the page calls stopInjection. A page can
 * ask for its stored login through the "MyPassword" bridge. getUserInfo only acts when no request
 * is pending and isSitePage accepts the page; isSitePage compares pageUrl, which onPageStarted
 * keeps current, with the extra's host. It then starts GetInfoTask with the shared WebViewHandler,
 * and keeps the page's callback name for getCallbackFunc. Unlock results for request codes 4 and 3
 * come back through onActivityResult: the entered pattern or PIN is hashed and stored as the
 * session one-time password, GetInfoTask is run again with it, and the page reloads.
 */
package com.bradezo.mypassword.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.handler.WebViewHandler;
import com.bradezo.mypassword.task.GetInfoTask;

import java.net.URISyntaxException;
import java.util.Locale;

public class MAuthWebViewActivity extends AppCompatActivity {

	@Override
	protected void onPause() {
		Log.v(TAG, "MAuthWebViewActivity-onPause()");

		super.onPause();

		// The keep-screen-on flag is added in onCreate and onResume and cleared in onPause and
		// onDestroy, so it holds only while the activity is in the foreground.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onResume() {
		Log.v(TAG, "MAuthWebViewActivity-onResume()");

		super.onResume();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
	}

	/**
	 * MyPassword Javascript객체.
	 */
	private class JsBridge {
		/**
		 * 로그인 자동 처리 요청시 호출 되는 함수
		 *
		 * @param callbackFunc 웹쪽 callback 함수
		 */
		@JavascriptInterface
		public void getUserInfo(String callbackFunc) {
			// The calling flag stops a second request while one is pending, and isSitePage refuses
			// pages that have navigated off the opened site.
			if(!getCalling() && isSitePage()) {
				setCalling(true);
				setCallbackFunc(callbackFunc);
				// The task gets the site from the intent extra, not the address of the page that
				// made the call.
				String url = getIntent().getStringExtra("url");
				new GetInfoTask(handler, url).execute();
			}
		}

		@JavascriptInterface
		public void stopInjection() {
			// Once set, onPageFinished adds no more scripts for the rest of this activity's life;
			// nothing here clears the flag.
			injectionStopped = true;
		}
	}

	private static final String TAG = MAuthWebViewActivity.class.getSimpleName();
	/**
	 * Set true by getUserInfo; only setCalling clears it.
	 */
	private boolean calling = false;
	private WebView webView = null;
	private boolean injectionStopped = false;
	/**
	 * Name of the page's JavaScript callback, as passed to getUserInfo.
	 */
	private String callbackFunc = null;
	private WebViewHandler handler = null;
	/**
	 * The address of the page the web view shows, kept on the UI thread for the bridge, which is
	 * called on another thread.
	 */
	private volatile String pageUrl = null;


	/**
	 * 컨텐츠 초기화, 설정.
	 */
	private void initializeContent() {
		Log.v(TAG, "MAuthWebViewActivity-initializeContent()");

		setContentView(R.layout.activity_mauth_webview);

		// Must be created before initializeWebView runs, since the bridge hands this handler to
		// GetInfoTask.
		handler = new WebViewHandler(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
	}

	/**
	 * 액션 바 초기화, 설정.
	 */
	private void initializeActionBar() {
		Log.v(TAG, "MAuthWebViewActivity-initializeActionBar()");

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.MyPasswordColor));
		ActionBar ab = getSupportActionBar();
		// The up arrow is handled in onOptionsItemSelected, which finishes the activity.
		ab.setHomeAsUpIndicator(R.drawable.ic_back);
		ab.setDisplayHomeAsUpEnabled(true);

		AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.appbar);
		appBarLayout.setBackground(getResources().getDrawable(R.drawable.border_bottom_mypassword));
	}

	/**
	 * 웹뷰 초기설정
	 */
	private void initializeWebView() {
		Log.v(TAG, "MAuthWebViewActivity-initializeWebView()");

		webView = (WebView) findViewById(R.id.mauth_webview);

		// chrome 개발자 도구로 webview 디버깅 허용
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// file:// 스키마를 사용한 페이지에도 CORS 적용
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			// Both settings exist from API 16, hence the check for versions above 15.
			webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
		}
		// 웹뷰에서 javascript 사용 허용
		webView.getSettings().setJavaScriptEnabled(true);
		// handling javascript api call
		webView.addJavascriptInterface(new JsBridge(), "MyPassword");
		// 웹뷰에서 자바스크립트 confirm창을 native dialog로 변경
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				showAlertDialog(view, url, message, result);
				// Returning true tells the WebView the confirm is handled here; the dialog's
				// buttons complete the JsResult.
				return true;
			}
		});

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// With no cache, each load, including the reload after unlocking, fetches the page from
		// the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Updated at the start of each main-frame load, so isSitePage judges the page
				// actually being shown.
				pageUrl = url;
			}

			// evaluateJavascript exists only from API 19.
			@TargetApi(Build.VERSION_CODES.KITKAT)
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(!injectionStopped) {
					// Appends a script element that loads a script from a fixed https address into
					// the page body. The result callback is null, and this runs again on every
					// finished load, reloads included.
					view.evaluateJavascript("var newScript = document.createElement('script');\n" +
							"newScript.src = 'https://www.credentialhub.example/webview/js/injectScript.min.js';\n" +
							"document.body.appendChild(newScript);", null);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean rtn = true;
				// intent 스킴이면 해당 intent를 처리할 어플이 있을 때 실행
				if(url.startsWith("intent://")){
					Intent intent;
					try {
						final Context context = view.getContext();
						intent = new Intent();
						intent = intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						if (intent != null) {
							// The BROWSABLE category, with the component and selector cleared,
							// limits the launch to activities that accept browser links, and lets
							// the system pick the target from the intent's action and data.
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							intent.setSelector(null);

							view.stopLoading(); //현재 loading되던 WebPage
							PackageManager packageManager = context.getPackageManager();
							ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
							// With no matching activity nothing is started, and the stopped page
							// stays as it is.
							if (info != null) {
								context.startActivity(intent);
							}
						}
					} catch (URISyntaxException e) {
						e.printStackTrace();
						// A malformed intent URI only produces a toast with the parser's message.
						MAuthUtil.centerToast(MAuthWebViewActivity.this, e.getMessage());
					}

				} else {
					// Any other scheme gets the default handling.
					rtn = super.shouldOverrideUrlLoading(view, url);
				}
				return rtn;
			}
		});

		String url = getIntent().getStringExtra("url");
		pageUrl = "https://" + url;
		webView.loadUrl(pageUrl);
	}

	/**
	 * 자바스크립트 confirm 창을 네이티브 다이얼로그로 표시
	 */
	private AlertDialog showAlertDialog(WebView view, String url, String message, final JsResult result) {
		Log.v(TAG, "MAuthWebViewActivity-showAlertDialog()");

		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.confirm();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.cancel();
			}
		});
		// Not cancelable, so the page's confirm is always answered through one of the two buttons.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * 로그인 처리 응답메시지 처리
	 */
	private void loginProcessResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "MAuthWebViewActivity-loginProcessResult()");
		String firstHashedPassword = null;
		// Only result codes 10 and 9 lead to a new request; any other result is ignored.
		if(resultCode == 10 || resultCode == 9){
			// Request code 4 carries a pattern and 3 a PIN; both are hashed the same way with
			// drivedPinHash.
			if(requestCode == 4){
				String pattern = data.getStringExtra("extraPattern");
				firstHashedPassword = RsaCrypto.drivedPinHash(pattern);
			}else if(requestCode == 3){
				String pin = data.getStringExtra("extraPin");
				firstHashedPassword = RsaCrypto.drivedPinHash(pin);
			}else{
				MAuthUtil.centerToast(this, R.string.unknown_unlock_state_msg);
				finish();
				return;
			}
			String url = getIntent().getStringExtra("url");
			// Only a non-empty hash is stored as the session one-time password, but the task gets
			// the hash either way.
			if(!TextUtils.isEmpty(firstHashedPassword))
				SessionManager.setOnetimePassword(firstHashedPassword);

			new GetInfoTask(handler, url, firstHashedPassword).execute();
            // The reload runs onPageFinished again, so the script is added again unless the page
            // has called stopInjection.
            webView.reload();
		}
	}

	/**
	 * Whether the page shown is on the site this web view was opened for (https, the same host, or
	 * one of them a subdomain of the other): only such a page may ask for the site's login or get it.
	 */
	public boolean isSitePage() {
		// A null pageUrl parses as "", which has no host, so the check fails.
		Uri shown = Uri.parse(pageUrl == null ? "" : pageUrl);
		String page = shown.getHost();
		String site = Uri.parse("https://" + getIntent().getStringExtra("url")).getHost();
		if (!"https".equalsIgnoreCase(shown.getScheme()) || page == null || site == null)
			return false;
		page = page.toLowerCase(Locale.ROOT);
		site = site.toLowerCase(Locale.ROOT);
		return page.equals(site) || page.endsWith("." + site) || site.endsWith("." + page);
	}

	public WebView getWebView(){
		return webView;
	}

	public boolean getCalling() {
		return calling;
	}

	public void setCalling(boolean bValue) {
		calling = bValue;
	}

	public void setCallbackFunc(String callbackFunc) {
		this.callbackFunc = callbackFunc;
	}

	public String getCallbackFunc() {
		return callbackFunc;
	}

	/**
	 * Activity 실행 결과를 recv
	 * @param requestCode int
	 * @param resultCode int
	 * @param data Intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "MAuthWebViewActivity-onActivityResult()");

		super.onActivityResult(requestCode, resultCode, data);
		// Only request codes 4 and 3 are passed on to loginProcessResult.
		if(requestCode == 4
				|| requestCode == 3)
			loginProcessResult(requestCode, resultCode, data);
	}

	/**
	 * 웹뷰 뒤로 가기 실행, 더 돌아갈 페이지가 없으면 화면을 닫는다
	 */
	@Override
	public void onBackPressed() {
		Log.v(TAG, "MAuthWebViewActivity-onBackPressed()");
		// Back first walks the WebView's history and closes the screen only when no earlier page
		// remains.
		if (webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}

	/**
	 * create ui and 초기화
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "MAuthWebViewActivity-onCreate()");

		super.onCreate(savedInstanceState);
		// The order matters: the layout must be set before the toolbar and WebView are looked up,
		// and the handler must exist before the bridge can use it.
		initializeContent();
		initializeActionBar();
		initializeWebView();
	}

	/**
	 * destroy ui
	 */
	@Override
	protected void onDestroy() {
		Log.v(TAG, "MAuthWebViewActivity-onDestroy()");

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	/**
	 * handling action bar's menu item selection
	 * 
	 * @param item MenuItem
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "MAuthWebViewActivity-onOptionsItemSelected()");

		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}
		// The superclass still gets the item after finish has been called.
		return super.onOptionsItemSelected(item);
	}
	
}
