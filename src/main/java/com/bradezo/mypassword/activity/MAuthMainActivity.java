/*
 * Main screen that hosts the QR scanner fragment, a bottom sheet of saved favorites, and a side
 * navigation drawer. onCreate builds these in a fixed order and ends by offering a backup restore
 * or the settings dialog. A scanned string comes in through relayQR, which runs a HandleQRTask on
 * the shared MainHandler. popupPasswordWindow then collects site or certificate credentials, and
 * the confirm button starts a LoginWithAddDataTask on the same handler. PIN and pattern screens
 * report back through onActivityResult, which sends their outcomes on to backup, restore, put or
 * get tasks, or to handler message 32.
 */
package com.bradezo.mypassword.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.github.ajalt.reprint.core.Reprint;
import com.kakao.kakaolink.KakaoLink;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.common.PagedItemAdapter;
import com.bradezo.mypassword.common.ApiResponse;
import com.bradezo.mypassword.common.PasswordKeyboardController;
import com.bradezo.mypassword.common.crypto.FingerprintModule;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.fragment.QRCodeFragment;
import com.bradezo.mypassword.fragment.SettingsDialogFragment;
import com.bradezo.mypassword.fragment.WebTableFragment;
import com.bradezo.mypassword.handler.MainHandler;
import com.bradezo.mypassword.task.BackupRestoreTask;
import com.bradezo.mypassword.task.BackupTask;
import com.bradezo.mypassword.task.GetDataTask;
import com.bradezo.mypassword.task.HandleQRTask;
import com.bradezo.mypassword.task.LoginWithAddDataTask;
import com.bradezo.mypassword.task.PutDataTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MAuthMainActivity extends AppCompatActivity implements QRCodeFragment.OnFragmentInteractionListener {
    /**
     * Log tag; every method logs its own name under it at verbose level.
     */
    private static final String TAG = MAuthMainActivity.class.getSimpleName();

    //바코드뷰 Fragment in Main
    private Fragment barcodeFragment = new QRCodeFragment();

    /**
     * Created in initializeContent and passed to every background task started here, so each task
     * reports back through this one handler.
     */
    private MainHandler handler = null;
    /**
     * The most recent QR task; relayQR keeps it so an unfinished run can be cancelled before a new
     * scan starts another.
     */
    private HandleQRTask relayTask = null;

    //사이드 메뉴
    private DrawerLayout drawerLayout = null;
    /**
     * Looked up in initializeContent; initializeNavigation reads its menu, so it must run after
     * that lookup.
     */
    private NavigationView navigationView = null;

    //즐겨찾기 영역 table
    private ViewPager viewPager = null;
    /**
     * Found in the inflated layout and hidden at start; it shows only while the bottom sheet is
     * not collapsed.
     */
    private WebTableFragment webTableFragment = null;
    /**
     * Drives the favorites sheet; its collapse state decides whether the pager or the table is
     * visible.
     */
    private BottomSheetBehavior bottomSheetBehavior = null;
    private View bottomSheet = null;

    //Back key 연속 입력 간격
    private final long BACK_PRESS_INTERVAL = 2000;
    /**
     * Time of the last back press that did not close the screen. Starting at 0 makes the first
     * press always just record the time.
     */
    private long lastBackPressTime = 0;

    //Popup Window
    private View popupView = null;
    /**
     * The popup and the view fields below are rebuilt by initializePopupWindow on every
     * popupPasswordWindow call, so they always refer to the latest popup.
     */
    private PopupWindow popupWindow = null;
    private Toolbar popupToolbar = null;
    private EditText siteIdEditText = null;
    private ImageView popupImageView = null;
    /**
     * Attached to whichever password field the popup is showing, in site mode or certificate mode.
     */
    private PasswordKeyboardController passwordInputHelper = null;

    /* Menu 초기화 */
    private void initializeActionBar() {
        Log.v(TAG, "MAuthMainActivity-initializeActionBar()");
        // The toolbar is found in the activity layout, so this needs setContentView from
        // initializeContent to have run first.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        SpannableStringBuilder bold = new SpannableStringBuilder("My Password");
        // The span covers characters 0 to 11, which is the full 11-character title, so the whole
        // title is bold.
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        actionBar.setTitle(bold);

        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        // Shows the menu icon in the home slot; onOptionsItemSelected opens the drawer when it is
        // tapped.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void initializeContent() {
        Log.v(TAG, "MAuthMainActivity-initializeContent()");
        // The handler is created before the layout is set, so it exists before any fragment or
        // task can post to it.
        handler = new MainHandler(this);
        setContentView(R.layout.activity_main);
        // The keep-screen-on flag is added here and in onResume, and cleared in onPause and
        // onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        /* 사이드 메뉴1 */
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
    }

    /* Fingerprint 초기화 */
    private void initializeFingerPrint() {
        Log.v(TAG, "MAuthMainActivity-initializeFingerPrint()");
        // Binds this activity's annotated views, then registers the fingerprint module with
        // Reprint using the application context rather than the activity.
        ButterKnife.bind(this);
        Reprint.registerModule(FingerprintModule.getInstance(getApplicationContext()));
    }

    /* 사이드 메뉴2 */
    private void initializeNavigation() {
        Log.v(TAG, "MAuthMainActivity-initializeNavigation()");
        MenuItem version = navigationView.getMenu().findItem(R.id.navigation_version);
        try {
            version.setTitle("EXAMPLE CORP - version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version.setTitle("EXAMPLE CORP - version 0.0.0.0");
        }

        /* 각 메뉴 클릭시 이벤트 */
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                try {
                    // Making each item non-checkable stops the tapped entry from staying
                    // highlighted in the drawer.
                    menuItem.setCheckable(false);
                    // The version entry is for display only, so tapping it leaves the drawer open;
                    // every other entry closes the drawer before acting.
                    if (menuItem.getItemId() != R.id.navigation_version)
                        drawerLayout.closeDrawers();
                    switch (menuItem.getItemId()) {
                        case R.id.navigation_add:
                            startActivity(new Intent(MAuthMainActivity.this, MAuthListActivity.class));
                            break;
                        case R.id.navigation_share:
                            // Builds a KakaoLink message from a string resource, a 400 by 220
                            // image and a web link, then sends it from this activity.
                            KakaoLink kakaoLink = KakaoLink.getKakaoLink(MAuthMainActivity.this);
                            KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();

                            kakaoTalkLinkMessageBuilder.addText(getString(R.string.kakao_ad_message));
                            kakaoTalkLinkMessageBuilder.addImage("https://www.app-site.example/img/meta_logo.png", 400, 220);
                            kakaoTalkLinkMessageBuilder.addWebLink("www.app-site.example", "https://www.app-site.example");

                            kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder, MAuthMainActivity.this);
                            break;
                        case R.id.navigation_web_list:
                            startActivity(new Intent(MAuthMainActivity.this, MAuthWebListActivity.class));
                            break;
                        case R.id.navigation_payment:
                            startActivity(new Intent(MAuthMainActivity.this, MAuthPaymentActivity.class));
                            break;
                        case R.id.navigation_settings:
                            startActivity(new Intent(MAuthMainActivity.this, MAuthSettingListActivity.class));
                            break;
                        case R.id.navigation_help:
                            startActivity(new Intent(MAuthMainActivity.this, MAuthHelpActivity.class));
                            break;
                        case R.id.navigation_terms:
                            startActivity(new Intent(MAuthMainActivity.this, MAuthTermsActivity.class));
                            break;
                        case R.id.navigation_version:
                            break;
                        default:
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MAuthUtil.centerToast(MAuthMainActivity.this, e.getMessage());
                }
                return true;
            }
        });
    }

    /* QRCode Camera View 초기화 */
    private void initializeBarcodeView() {
        Log.v(TAG, "MAuthMainActivity-initializeBarcodeView()");
        // Because the field is initialized with a fragment, this check always passes and a fresh
        // QRCodeFragment replaces whatever was in main_container.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (barcodeFragment != null) {
            barcodeFragment = null;
            barcodeFragment = new QRCodeFragment();
        }
        transaction.replace(R.id.main_container, barcodeFragment).commit();
    }

    /* 즐겨찾기 뷰 Table or Viewpager 초기화 */
    private void initializeFavoriteView() {
        Log.v(TAG, "MAuthMainActivity-initializeFavoriteView()");
        // The peek height is one tenth of the display height, with 240 used when that comes out to
        // 0. For example, a 1920 px display gives 192, and the pager below is set to 152.
        int peekHeight = getWindowManager().getDefaultDisplay().getHeight() / 10;
        if (peekHeight == 0) peekHeight = 240;

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.getLayoutParams().height = peekHeight - 40;

        // Expects the web list fragment to be declared in activity_main; its view starts hidden
        // because the sheet starts collapsed.
        webTableFragment = (WebTableFragment) getSupportFragmentManager().findFragmentById(R.id.web_list_fragment);
        webTableFragment.getView().setVisibility(View.GONE);

        bottomSheet = findViewById(R.id.bottomSheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setPeekHeight(peekHeight);

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Only the collapsed state shows the pager; every other state, including dragging
                // and settling, shows the full table instead.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // 접힌 상태: ViewPager 표시
                    viewPager.setVisibility(View.VISIBLE);
                    webTableFragment.getView().setVisibility(View.GONE);
                } else {
                    // 펼친 상태: 테이블 표시
                    viewPager.setVisibility(View.GONE);
                    webTableFragment.getView().setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        // Draws the favorites once during onCreate; onResume calls drawViewPager again, so on
        // startup they are drawn twice.
        drawViewPager();
    }

    /* 즐겨찾기 제공 뷰 그리기 */
    private void drawViewPager() {
        Log.v(TAG, "MAuthMainActivity-drawViewPager()");
        try {
            List<JSONObject> arr = null;
            SharedPreferences cfgFile = PreferenceManager.getDefaultSharedPreferences(this);
            // Favorites are stored as a JSON string under the "favorite" preference; an empty or
            // missing value leaves the list null.
            String fileData = cfgFile.getString("favorite", "");

            if (!TextUtils.isEmpty(fileData)) {
                // Uses the sorted array from MAuthUtil.sortArrayCreatedOnlySite, not the raw
                // stored string, to fill the pager's item list.
                JSONArray json = MAuthUtil.sortArrayCreatedOnlySite(this, fileData);
                arr = new ArrayList<>();
                for (int i = 0; i < json.length(); ++i)
                    arr.add(json.getJSONObject(i));
            }

            // A new adapter is built on every redraw, possibly with a null list when nothing is
            // saved.
            viewPager.setAdapter(new PagedItemAdapter(getSupportFragmentManager(), arr));
            viewPager.getAdapter().notifyDataSetChanged();

            // The table gets the raw stored string, including an empty one, and does its own
            // parsing.
            webTableFragment.drawTable(fileData);

        } catch (Exception e) {
            // Any parse or view failure is shown as a toast and closes the activity.
            e.printStackTrace();
            MAuthUtil.centerToast(this, e.getMessage());
            finish();
        }
    }

    /* 비밀번호 수신 후 QR 팝업 창 */
    public void popupPasswordWindow(final ApiResponse response, final String password) {
        Log.v(TAG, "MAuthMainActivity-popupPasswordWindow()");
        // Builds a new popup first, because the two init methods below fill in that popup's views.
        initializePopupWindow();

        String issuer = response.getData("issuer");

        String subject = response.getData("subject");
        // Only when both issuer and subject are non-empty does the popup switch to certificate
        // mode; if either is missing, it uses site mode.
        if (!TextUtils.isEmpty(issuer) && !TextUtils.isEmpty(subject)) {
            initCertPopupWindow(subject);
        } else {
            initSitePopupWindow(response);
        }

        Button confirm = (Button) popupView.findViewById(R.id.popup_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed first, and the same popup is passed to
                // LoginWithAddDataTask along with the response and password.
                popupWindow.dismiss();
                new LoginWithAddDataTask(handler, popupWindow, response, password).execute(new String[0]);
            }
        });

        ImageButton cancelButton = (ImageButton) popupView.findViewById(R.id.popup_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is toggled off only in site mode, because only initSitePopupWindow
                // forces it open.
                if (popupView.findViewById(R.id.site_layout).getVisibility() == View.VISIBLE) {
                    InputMethodManager imm = (InputMethodManager) siteIdEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                }

                popupWindow.dismiss();
                MAuthUtil.centerToast(getApplicationContext(), R.string.cancel);
                // After cancelling, the scanner is resumed so another code can be read.
                refreshBarCodeView();
            }
        });

        RelativeLayout mainlayout = (RelativeLayout) findViewById(R.id.container);
        // Places the popup one fifth of the container's height from the top. For example, a 1500
        // px container gives a y offset of 300.
        int yOffset = mainlayout.getHeight();
        popupWindow.showAtLocation(mainlayout, Gravity.TOP, 0, yOffset / 5);
    }

    /* Popup Window 초기화 */
    private void initializePopupWindow() {
        Log.v(TAG, "MAuthMainActivity-initializePopupWindow()");
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.input_popup_window, null);
        // Full width and wrapped height; the last argument makes the popup focusable so its text
        // fields can take input.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupToolbar = (Toolbar) popupView.findViewById(R.id.toolbar);
        popupToolbar.setTitleTextColor(getResources().getColor(R.color.MyPasswordColor));
        siteIdEditText = (EditText) popupView.findViewById(R.id.input_site_id);
        popupImageView = (ImageView) popupView.findViewById(R.id.imageView);
        passwordInputHelper = new PasswordKeyboardController(popupView);
    }

    /* Site 로그인인 경우 QR 팝업 창 */
    private void initSitePopupWindow(ApiResponse response) {
        Log.v(TAG, "MAuthMainActivity-initSitePopupWindow()");
        String hostname = response.getData("hostname");
        // The title is formatted with the hostname taken from the response.
        popupToolbar.setTitle(getString(R.string.input_site_info, hostname));

        popupView.findViewById(R.id.cert_layout).setVisibility(View.GONE);
        popupView.findViewById(R.id.site_layout).setVisibility(View.VISIBLE);
        popupImageView.setImageDrawable(getResources().getDrawable(R.drawable.site_none));
        // The site ID and password fields are kept to one line each.
        siteIdEditText.setSingleLine(true);

        EditText passwordEdit = (EditText) popupView.findViewById(R.id.input_site_password);
        passwordEdit.setSingleLine(true);
        passwordInputHelper.attach(passwordEdit);

        popupView.setFocusable(true);
        InputMethodManager imm = (InputMethodManager) siteIdEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can type the site ID straight away; the cancel
        // button hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        siteIdEditText.requestFocus();
    }

    /* Cert 로그인인 경우 QR 팝업 창 */
    private void initCertPopupWindow(String cert) {
        Log.v(TAG, "MAuthMainActivity-initCertPopupWindow()");
        popupToolbar.setTitle(getString(R.string.input_cert_password));

        popupView.findViewById(R.id.site_layout).setVisibility(View.GONE);
        popupView.findViewById(R.id.cert_layout).setVisibility(View.VISIBLE);
        popupImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert));

        EditText subjectEdit = (EditText) popupView.findViewById(R.id.input_cert_subject);
        EditText passwordEdit = (EditText) popupView.findViewById(R.id.input_cert_password);
        // The subject field only displays the subject: it is filled, kept to one line, and
        // disabled.
        subjectEdit.setTextColor(Color.BLACK);
        subjectEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // Drops the first three characters of the subject before showing it; a subject shorter
        // than three characters throws here.
        subjectEdit.setText(cert.substring(3));
        subjectEdit.setSingleLine(true);
        subjectEdit.setEnabled(false);
        passwordInputHelper.attach(passwordEdit);

        passwordEdit.requestFocus();
        // In certificate mode the password field takes focus and the popup view itself is made
        // non-focusable.
        popupView.setFocusable(false);
    }

    /* QR 등록/계정 설정 취소 후 새로운 QR 코드 보여주기 */
    public void refreshBarCodeView() {
        Log.v(TAG, "MAuthMainActivity-refreshBarCodeView()");
        // The stored fragment is cast to QRCodeFragment, then resumed and given fresh last-login
        // and count values.
        if (barcodeFragment != null) {
            ((QRCodeFragment) barcodeFragment).barcodeViewResume();
            ((QRCodeFragment) barcodeFragment).setLastLogin();
            ((QRCodeFragment) barcodeFragment).setCount();
        }
    }

    /* QR 코드 수신 시 처리 로직 */
    @Override
    public void relayQR(String loginString) {
        Log.v(TAG, "MAuthMainActivity-relayQR()");
        // Cancels a QR task that has not finished, so a new scan never runs alongside an earlier
        // one started from here.
        if (relayTask != null && relayTask.getStatus() != AsyncTask.Status.FINISHED) {
            relayTask.cancel(true);
            relayTask = null;
        }
        relayTask = new HandleQRTask(handler);
        relayTask.execute(loginString);
    }

    /* 환경설정 미분조건 안내창 */
    public DialogFragment showSettingDialog() {
        Log.v(TAG, "MAuthMainActivity-showSettingDialog()");
        DialogFragment fragment = null;
        // The settings dialog appears only when RsaCrypto returns no private key. The method
        // returns the shown fragment, or null when nothing was shown.
        if (RsaCrypto.getRSAPrivateKeyForRandom() == null) {
            fragment = new SettingsDialogFragment();
            fragment.show(getSupportFragmentManager(), "SettingsDialogFragment");
        } else {
            Log.v(TAG, "MAuthMainActivity-showSettingDialog() key is null");
        }
        return fragment;
    }

    /* PIN, Pattern 입력 후 인증/비번복구 후 로직 */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        Log.v(TAG, "MAuthMainActivity-onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 41 and 42 are the PIN and pattern screens started by
        // showBackupConfirmDialog; 36 and 3 to 5 are routed to their own handlers, and any other
        // code is ignored.
        if (requestCode == 41 || requestCode == 42) {
            handleRefairResult(requestCode, resultCode, data);

        } else if (requestCode == 36) {
            handleAuthorizeResult(requestCode, resultCode, data);

        } else if (requestCode == 3 || requestCode == 4 || requestCode == 5) {
            handleLoginResult(requestCode, resultCode, data);
        }
    }

    /* QR 코드 등록 후 로직 */
    private void handleAuthorizeResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "MAuthMainActivity-authorizeProcessResult()");
        try {
            // Only result code 35 triggers any work; other result codes are ignored without a
            // message.
            if (resultCode == 35) {
                // A backupInfoJson extra takes priority and starts a restore; without it, the
                // secureInfos array and hashed password start a main backup instead.
                if (data.hasExtra("backupInfoJson")) {
                    JSONObject backupInfoJson = new JSONObject(data.getStringExtra("backupInfoJson"));
                    new BackupRestoreTask(handler, backupInfoJson).execute();

                } else {
                    String secureInfosJson = data.getStringExtra("secureInfos");
                    String hashedPassword = data.getStringExtra("hashedPassword");
                    JSONArray secureInfos = new JSONArray(secureInfosJson);
                    new BackupTask(BackupTask.BackupType.MAIN, handler, true, secureInfos, hashedPassword).execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MAuthUtil.centerToast(MAuthMainActivity.this, e.getMessage());
            finish();
        }
    }

    /* QR 코드 로그인 후 로직 */
    private void handleLoginResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "MAuthMainActivity-loginProcessResult()");
        // Result codes 6 to 8 count as a cancel: the scanner restarts and a toast is shown. Codes
        // 9 to 11 continue the login, and anything else shows an error and closes the activity.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            refreshBarCodeView();
            MAuthUtil.centerToast(MAuthMainActivity.this, R.string.login_cancel);

        } else if (resultCode == 9 || resultCode == 10 || resultCode == 11) {
            String response = data.getStringExtra("jsonResponse");
            ApiResponse apiResponse = new ApiResponse(response);
            String pinOrPattern = null;

            // Request 3 reads a PIN and request 4 a pattern. For request 5 both stay null, so the
            // tasks get a null hashedPassword.
            if (requestCode == 3)
                pinOrPattern = data.getStringExtra("extraPin");
            else if (requestCode == 4)
                pinOrPattern = data.getStringExtra("extraPattern");

            String hashedPassword = null;
            if (pinOrPattern != null)
                hashedPassword = RsaCrypto.drivedPinHash(pinOrPattern);

            // An empty "data" field in the response starts PutDataTask; any other value starts
            // GetDataTask, both with the same response and hash.
            if (apiResponse.getData("data").isEmpty()) {
                new PutDataTask(handler, apiResponse, hashedPassword).execute();
            } else {
                new GetDataTask(handler, apiResponse, hashedPassword).execute();
            }
        } else {
            MAuthUtil.centerToast(MAuthMainActivity.this, R.string.unknown_error);
            finish();
        }
    }

    /* 백업 복구용 PIN, Pattern 입력 후 로직 */
    private void handleRefairResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "MAuthMainActivity-refairLoginProcessResult()");
        try {
            // Result codes 6 and 7 mean the PIN or pattern entry was cancelled; the user is told
            // and is shown the settings dialog instead.
            if (resultCode == 6 || resultCode == 7) {
                MAuthUtil.centerToast(MAuthMainActivity.this, getString(R.string.backup_refair_cancel_fail));
                showSettingDialog();

            } else if (requestCode == 41 && resultCode == 9) {
                String pin = data.getStringExtra("extraPin");
                String userPassword = RsaCrypto.drivedPinHash(pin);
                // The derived hash is kept as the session's "onetimePassword" and also added to the backup
                // JSON as "hashedPassword" before the JSON goes to the handler as message 32, so
                // both hold the same value.
                SessionManager.setOnetimePassword(userPassword);
                String backupInfo = data.getStringExtra("backupInfo");
                JSONObject backupInfoJson = new JSONObject(backupInfo);
                backupInfoJson.put("hashedPassword", userPassword);
                Message msg = handler.obtainMessage(32, backupInfoJson);
                handler.sendMessage(msg);

            } else if (requestCode == 42 && resultCode == 10) {
                String pattern = data.getStringExtra("extraPattern");
                // The pattern path mirrors the PIN path above, hashing the pattern with the same
                // drivedPinHash before storing and forwarding it.
                String userPassword = RsaCrypto.drivedPinHash(pattern);
                SessionManager.setOnetimePassword(userPassword);
                String backupInfo = data.getStringExtra("backupInfo");
                JSONObject backupInfoJson = new JSONObject(backupInfo);
                backupInfoJson.put("hashedPassword", userPassword);

                Message msg = handler.obtainMessage(32, backupInfoJson);
                handler.sendMessage(msg);

            } else {
                MAuthUtil.centerToast(MAuthMainActivity.this, getString(R.string.backup_refair_fail));
                showSettingDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            MAuthUtil.centerToast(MAuthMainActivity.this, e.getMessage());
            finish();
        }
    }

    /* 백업정보가 있지만 RSAPrivateKey가 없는 경우 RSAPrivateKey 복구하는 로직 */
    private void backupRefair() {
        Log.v(TAG, "MAuthMainActivity-backupRefair()");
        // The backup data comes from the Intent that started this activity, not from preferences.
        String backupInfo = getIntent().getStringExtra("backupInfo");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isSubscribe = sharedPreferences.getBoolean("subscribe", false);
        // A restore is offered only when all three hold: the "subscribe" preference is true, there
        // is no private key, and backupInfo is non-empty. Otherwise showSettingDialog runs, and it
        // makes its own key check.
        if (isSubscribe && RsaCrypto.getRSAPrivateKeyForRandom() == null && !TextUtils.isEmpty(backupInfo)) {
            showBackupConfirmDialog(backupInfo);
        } else {
            showSettingDialog();
        }
    }

    /* 백업정보가 있지만 RSAPrivateKey가 없는 경우 RSAPrivateKey 복구하여 환경설정을 복원하도록 유도하는 confirm 화면 */
    private AlertDialog showBackupConfirmDialog(final String backupInfo) {
        Log.v(TAG, "MAuthMainActivity-showBackupConfirmDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(MAuthMainActivity.this);
        builder.setTitle(getString(R.string.backup_refair));
        builder.setIcon(getResources().getDrawable(R.drawable.cloud));
        builder.setMessage(getString(R.string.confirm_use_backup));
        builder.setPositiveButton(getString(R.string.use), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    // The backup's settings are copied into default preferences. The single apply
                    // after putInt also commits the backupStore and useFingerPrint values written
                    // before it.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MAuthMainActivity.this).edit();
                    JSONObject backupInfoJson = new JSONObject(backupInfo);
                    if (backupInfoJson.has("backupStore"))
                        editor.putString("backupStore", backupInfoJson.getString("backupStore"));
                    // getBoolean and getInt throw if the key is missing, which ends in the catch
                    // below and closes the activity.
                    editor.putBoolean("useFingerPrint", backupInfoJson.getBoolean("useFingerPrint"));
                    int unlock = backupInfoJson.getInt("unlock");
                    editor.putInt("unlock", unlock).apply();

                    // The saved unlock value picks the screen: 1 opens the PIN activity with
                    // request 41, and 2 opens the pattern activity with request 42. Both pass
                    // backupInfo along for handleRefairResult.
                    if (unlock == 1) {
                        Intent intent = new Intent(MAuthMainActivity.this, MAuthPinActivity.class);
                        intent.putExtra("requestCode", 41);
                        intent.putExtra("backupInfo", backupInfo);
                        startActivityForResult(intent, 41);

                    } else if (unlock == 2) {
                        Intent intent = new Intent(MAuthMainActivity.this, MAuthPatternActivity.class);
                        intent.putExtra("requestCode", 42);
                        intent.putExtra("backupInfo", backupInfo);
                        startActivityForResult(intent, 42);

                    } else {
                        MAuthUtil.centerToast(MAuthMainActivity.this, R.string.backup_refair_fail_msg);
                        showSettingDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MAuthUtil.centerToast(MAuthMainActivity.this, e.getMessage());
                    finish();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showSettingDialog();
            }
        });

        AlertDialog dialog = builder.create();
        // The back key release is consumed, and together with setCanceledOnTouchOutside(false)
        // this means the dialog closes only through its two buttons.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    return true;
                }
                return false;
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /* Back key event 후 처리되는 로직 */
    @Override
    public void onBackPressed() {
        Log.v(TAG, "MAuthMainActivity-onBackPressed()");
        // The screen closes only when two presses are no more than 2000 ms apart. For example,
        // presses at 10000 and 11500 give an interval of 1500, so the second press closes it. A
        // press at 13000 after one at 10000 only records the new time.
        long currentTime = System.currentTimeMillis();
        long intervalTime = currentTime - lastBackPressTime;
        if (0 <= intervalTime && BACK_PRESS_INTERVAL >= intervalTime) {
            super.onBackPressed();
        } else {
            lastBackPressTime = currentTime;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "MAuthMainActivity-onCreate()");
        super.onCreate(savedInstanceState);
        // The order matters: the content must be set before any findViewById, navigation uses the
        // drawer views found here, the favorites need the layout's fragment, and backupRefair runs
        // last so its dialog sits over the finished screen.
        initializeContent();
        initializeActionBar();
        initializeFingerPrint();
        initializeNavigation();
        initializeBarcodeView();
        initializeFavoriteView();
        backupRefair();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "MAuthMainActivity-onDestroy()");
        // Clears the keep-screen-on flag before the activity is torn down.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /* 사이드뷰를 열기 위해 Hamburger button clieck event있을 때 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "MAuthMainActivity-onOptionsItemSelected()");
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button, shown as the menu icon, opens the drawer from the start edge;
                // other items go to the default handling.
                drawerLayout.openDrawer(Gravity.START);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "MAuthMainActivity-onPause()");
        super.onPause();
        // Lets the screen turn off while the activity is not in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "MAuthMainActivity-onResume()");
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Redraws favorites on every resume so changes made in other screens are shown.
        drawViewPager();
    }

    /**
     * Public entry that reruns the resume steps directly: it adds the keep-screen-on flag again
     * and redraws the favorites.
     */
    public void mainActivityOnResume() {
        onResume();
    }
}
