/*
 * Shows the user's saved sites as a grid of icons, but only after the stored site list has been
 * unlocked. onCreate starts a PinAuthTask, which decrypts the list held in preferences on a
 * background thread and posts the JSON text to MessageHandler as message 37. MessageHandler builds
 * rows of three cells from it and starts one FaviconLoader per cell. If decryption throws
 * AuthTimeoutException, the task instead posts message 38 with a fingerprint listener, and the
 * handler starts fingerprint, pattern or PIN authentication. Pattern and PIN results come back
 * through onActivityResult, which stores a derived value in SessionManager and starts a new
 * PinAuthTask.
 */
package com.bradezo.mypassword.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.common.exception.AuthTimeoutException;
import com.bradezo.mypassword.common.exception.FingerprintException;
import com.bradezo.mypassword.common.exception.ServerException;
import com.bradezo.mypassword.common.crypto.FingerprintModule;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.common.util.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background tasks and authentication callbacks reach the screen only by posting messages to the
 * handler field, so all view changes run on the main thread.
 */
public class MAuthWebListActivity extends AppCompatActivity {
    /**
     * Created in onCreate before the first PinAuthTask starts, because that task, onActivityResult
     * and the fingerprint listener all read it.
     */
    MessageHandler handler = null;

    /**
     * Needs setContentView to have run first, since the toolbar is looked up in the inflated
     * layout.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.MyPasswordColor));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 48 || requestCode == 49) {
            if (resultCode == 9 || resultCode == 10) {
                String rsaCryptedOnetimePassword = null;
                if (requestCode == 48) {
                    rsaCryptedOnetimePassword = RsaCrypto.drivedPinHash(data.getStringExtra("extraPin"));
                }
                if (requestCode == 49) {
                    rsaCryptedOnetimePassword = RsaCrypto.drivedPinHash(data.getStringExtra("extraPattern"));
                }
                // The new task starts even when the hash is empty, but onPreExecute then uses
                // whatever value the session already holds, if there is one.
                if (!TextUtils.isEmpty(rsaCryptedOnetimePassword)) {
                    SessionManager.setOnetimePassword(rsaCryptedOnetimePassword);
                }
                // handler.getActivity() is this activity, passed to MessageHandler in onCreate.
                new PinAuthTask(handler.getActivity(), rsaCryptedOnetimePassword).execute();
            } else if (resultCode == 6 || resultCode == 7) {
                MAuthUtil.centerToast(MAuthWebListActivity.this, getString(R.string.cancel));
                MAuthWebListActivity.this.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must exist before the toolbar is set up, and the handler
        // must exist before the task, whose background thread posts to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mauth_web_list);
        setupToolbar();
        handler = new MessageHandler(this);
        new PinAuthTask(MAuthWebListActivity.this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow closes only this screen; the super call still runs for every
        // item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Created on the main thread, so handleMessage runs there and may touch views. The dialog
     * field holds the fingerprint popup so that the listener built in PinAuthTask can close it.
     */
    public class MessageHandler extends Handler {
        private Activity activity = null;
        private android.support.v7.app.AlertDialog dialog = null;

        MessageHandler(Activity activity) {
            this.activity = activity;
        }

        Activity getActivity() {
            return activity;
        }

        /**
         * Returns null until message 38 has taken the fingerprint branch; the listener's callbacks
         * can only fire after that branch has called Reprint.authenticate.
         */
        android.support.v7.app.AlertDialog getDialog() {
            return dialog;
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                // Message 34 replaces this screen with the login screen.
                case 34:
                    Intent intentAuth = new Intent(MAuthWebListActivity.this, MAuthLoginActivity.class);
                    startActivity(intentAuth);
                    MAuthWebListActivity.this.finish();
                    break;
                // The message object must be an AuthenticationListener. The methods are checked in
                // a fixed order, fingerprint, then pattern, then PIN, and the first one that
                // MAuthUtil reports as enabled is used.
                case 38:
                    if (MAuthUtil.isFingerPrintAuth(activity)) {
                        dialog = new android.support.v7.app.AlertDialog.Builder(MAuthWebListActivity.this).create();
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.fingerprint_popup_view, null);
                        final Button viewCancel = (Button) view.findViewById(R.id.view_cancel);
                        dialog.setView(view);
                        // The popup cannot be closed by an outside tap; only the Cancel button or
                        // the listener dismisses it.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        viewCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Cancel stops the pending Reprint authentication before the
                                // screen closes.
                                Reprint.cancelAuthentication();
                                MAuthWebListActivity.this.finish();
                            }
                        });
                        try {
                            AuthenticationListener callback = (AuthenticationListener) message.obj;
                            // The decrypting cipher is built once and kept in the
                            // FingerprintModule singleton, so later prompts reuse it. The catch
                            // below resets it to null so that a fresh one is built next time.
                            if (FingerprintModule.getInstance().getCryptoObject() == null) {
                                Cipher cipherForFingerPrint = RsaCrypto.initCipherForFingerPrint(Cipher.DECRYPT_MODE);
                                FingerprintModule.getInstance().setCryptoObject(new FingerprintManagerCompat.CryptoObject(cipherForFingerPrint));
                            }
                            Reprint.authenticate(callback);
                        } catch (KeyPermanentlyInvalidatedException e) {
                            dialog.dismiss();
                            FingerprintModule.getInstance().setCryptoObject(null);
                            e.printStackTrace();
                            // handleMessage already runs on the main thread, so this Runnable runs
                            // right away.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog alertDialog = new AlertDialog.Builder(MAuthWebListActivity.this).create();
                                    alertDialog.setTitle("지문 등록 확인");
                                    alertDialog.setIcon(getResources().getDrawable(R.drawable.warning_icon_x1));
                                    alertDialog.setMessage("새로운 지문이 추가되었습니다. 처음 등록시 사용한 패스코드 또는 패턴 인증방식으로 변경됩니다.");
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "확인", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            PreferenceManager.getDefaultSharedPreferences(MAuthWebListActivity.this.getApplicationContext()).edit().putBoolean("useFingerPrint", false).apply();
                                            MAuthWebListActivity.this.finish();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            });
                        } catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException e) {
                            e.printStackTrace();
                            MAuthUtil.centerToast(getApplicationContext(), e.getMessage());
                            MAuthWebListActivity.this.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            MAuthUtil.centerToast(getApplicationContext(), e.getMessage());
                            MAuthWebListActivity.this.finish();
                        }
                    } else if (MAuthUtil.isPatternAuth(activity)) {
                        Intent intentPattern = new Intent(activity, MAuthPatternActivity.class);
                        MAuthWebListActivity.this.startActivityForResult(intentPattern, 49);
                    } else if (MAuthUtil.isPinAuth(activity)) {
                        Intent intentPin = new Intent(activity, MAuthPinActivity.class);
                        MAuthWebListActivity.this.startActivityForResult(intentPin, 48);
                    } else {
                        MAuthUtil.centerToast(MAuthWebListActivity.this.getApplicationContext(), "알수 없는 인증 입니다.");
                        MAuthWebListActivity.this.finish();
                    }
                    break;

                // The message object is the decrypted list as JSON text, which
                // MAuthUtil.sortArrayCreatedOnlySite turns into an array. Cell sizes come from the
                // table's size at the moment the message arrives. For example, a table 900 wide
                // and 1200 high gives cells at least 300 wide and 200 high.
                case 37:
                    String responseCertListArrayData = (String) message.obj;
                    try {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        JSONArray jsonArray = MAuthUtil.sortArrayCreatedOnlySite(getApplicationContext(), responseCertListArrayData);
                        int size = jsonArray.length();
                        TableRow webRow = null;
                        TableLayout tableLayout = (TableLayout) findViewById(R.id.siteTableLayout);
                        int cellHeight = tableLayout.getHeight() / 6;
                        final int cellWidth = tableLayout.getWidth() / 3;
                        boolean isPaidUser = sharedPreferences.getBoolean("subscribe", false);
                        for (int i = 0; i < size; i++) {
                            // A new row starts at indexes 0, 3, 6 and so on, so seven sites fill
                            // rows of 3, 3 and 1. Because the first row is made at index 0, webRow
                            // is set before any cell is added.
                            if (i % 3 == 0) {
                                webRow = new TableRow(activity);
                                tableLayout.addView(webRow);
                            }
                            final JSONObject certInfo = jsonArray.getJSONObject(i);
                            ImageButton imageButton = new ImageButton(activity);
                            imageButton.setAdjustViewBounds(true);
                            imageButton.setMaxHeight(180);
                            imageButton.setMaxWidth(180);
                            imageButton.setBackgroundColor(Color.WHITE);
                            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.site_none));
                            final TextView siteLabel = new TextView(activity);
                            siteLabel.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                            // The label prefers "alias". If neither "alias" nor "url" is present,
                            // getString throws JSONException, which shows a toast and closes the
                            // screen.
                            String hintText = "";
                            if (certInfo.has("alias")) {
                                hintText = certInfo.getString("alias");
                            } else {
                                hintText = certInfo.getString("url");
                            }
                            siteLabel.setText(hintText);
                            siteLabel.setSingleLine(true);
                            siteLabel.setMaxWidth(cellWidth);
                            LinearLayout lv = new LinearLayout(activity);
                            lv.setOrientation(LinearLayout.VERTICAL);
                            lv.setBackgroundResource(R.drawable.border_right_bottom_grey);
                            lv.setMinimumHeight(cellHeight);
                            lv.setMinimumWidth(cellWidth);
                            lv.addView(imageButton);
                            lv.addView(siteLabel);
                            // The icon and its surrounding cell get the same listener, so a tap on
                            // either opens MAuthWebViewActivity with the site's "url".
                            imageButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Intent webViewIntent = new Intent(MAuthWebListActivity.this, MAuthWebViewActivity.class);
                                        webViewIntent.putExtra("url", certInfo.getString("url"));
                                        MAuthWebListActivity.this.startActivity(webViewIntent);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        MAuthWebListActivity.this.finish();
                                    }
                                }
                            });
                            lv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Intent webViewIntent = new Intent(MAuthWebListActivity.this, MAuthWebViewActivity.class);
                                        webViewIntent.putExtra("url", certInfo.getString("url"));
                                        MAuthWebListActivity.this.startActivity(webViewIntent);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        MAuthWebListActivity.this.finish();
                                    }
                                }
                            });
                            // sites after the tenth are locked unless the user is subscribed
                            if (i > 9 && isPaidUser == false) {
                                // These calls must come after the listeners are attached, because
                                // setting a click listener makes a view clickable again. With 14
                                // sites and "subscribe" unset, indexes 10 to 13 (four cells) are
                                // locked.
                                imageButton.setClickable(false);
                                lv.setClickable(false);

                                lv.setBackgroundResource(R.drawable.border_right_bottom_grey_lock);
                                // Locked icons are drawn at alpha 24 of 255 on a transparent
                                // background.
                                imageButton.setImageAlpha(24);
                                imageButton.setBackgroundColor(Color.TRANSPARENT);
                            }
                            webRow.addView(lv);
                            // Every cell, locked or not, gets its own loader. The site_none
                            // placeholder stays until that loader succeeds.
                            new FaviconLoader(getApplicationContext(), imageButton, certInfo.getString("url")).execute();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MAuthUtil.centerToast(MAuthWebListActivity.this.getApplicationContext(), e.getMessage());
                        MAuthWebListActivity.this.finish();
                    }
                    break;
            }
        }
    }

    /**
     * Fetches a site icon off the main thread and caches it in the default SharedPreferences as
     * Base64 PNG text, keyed by the site's url string, so later loads skip the network.
     */
    public class FaviconLoader extends AsyncTask<Integer, Integer, Boolean> {
        private Context context = null;
        private ImageButton imageButton = null;
        private String url = null;
        /**
         * Written on the background thread and read in applyIcon; AsyncTask makes the background
         * result visible to onPostExecute.
         */
        private Drawable drawable = null;

        public FaviconLoader(Context context, ImageButton imageButton, String url) {
            this.context = context;
            this.imageButton = imageButton;
            this.url = url;
        }

        /**
         * A cache hit returns at once with no network access. Otherwise the icon is fetched,
         * decoded, re-encoded and stored before true is returned.
         */
        protected Boolean loadFavicon(Integer... params) {
            boolean result = true;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A key is present only after a fetch that decoded to an image, because failed fetches
            // return before putString.
            if (sharedPreferences.contains(url)) {
                String base64Image = sharedPreferences.getString(url, "");
                byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                drawable = new BitmapDrawable(decodedByte);
                return result;
            }
            InputStream is = null;
            try {
                // the Google favicon stream is kept if the icon service request fails
                is = (InputStream) new URL("https://www.google.com/s2/favicons?domain=" + url).getContent();
                URL imgURL = null;
                // One host string is mapped to a shorter domain for the icon service; every other
                // value goes into the query as it is.
                if (url.equalsIgnoreCase("www.naver.com")) {
                    imgURL = new URL("https://besticon-demo.herokuapp.com/icon?url=naver.com&size=80..120..200");
                } else {
                    imgURL = new URL("https://besticon-demo.herokuapp.com/icon?url=" + url + "&size=80..120..200");
                }

                HttpURLConnection conn = (HttpURLConnection) imgURL.openConnection();
                // The icon service request gives up after 3000 ms to connect or 3000 ms waiting on
                // a read.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.connect();
                // Reached only when the second service answered: its stream replaces the first,
                // and the first is closed. If getInputStream throws, is still holds the first
                // stream.
                InputStream googleStream = is;
                is = conn.getInputStream();
                googleStream.close();
            } catch (Exception e) {
            }

            // With no stream at all, nothing is cached, the placeholder stays and the next load
            // tries the network again.
            if (is == null) {
                return false;
            }

            // The whole stream is read here; the PNG produced below is what gets cached, not the
            // downloaded bytes.
            Bitmap drawableBitmap = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {
            }
            // Content that is no image is treated the same way.
            if (drawableBitmap == null) {
                return false;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            drawableBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArrayImage = baos.toByteArray();
            String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // value, so a later loader for the same url in this process takes the cache path.
            sharedPreferences.edit().putString(url, encodedImage).apply();
            drawable = new BitmapDrawable(drawableBitmap);
            return result;
        }

        /**
         * Only a successful load replaces the placeholder; a false result leaves site_none in
         * place.
         */
        protected void applyIcon(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                imageButton.setImageDrawable(drawable);
                imageButton.refreshDrawableState();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return loadFavicon(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            applyIcon(result);
        }
    }

    /**
     * Decrypts the stored site list with a pin. The task ends in one of three ways: message 37
     * with the list, message 38 when authentication is needed, or an error toast.
     */
    public class PinAuthTask extends AsyncTask<String, Integer, Boolean> {
        private Activity activity = null;
        /**
         * Each task owns its spinner: onPreExecute shows it and onAuthFinished dismisses it.
         */
        private ProgressDialog progressDialog = new ProgressDialog(MAuthWebListActivity.this);
        private String pin = null;
        private String errorMessage = null;

        PinAuthTask(Activity activity) {
            this.activity = activity;
        }

        PinAuthTask(Activity activity, String pin) {
            this.activity = activity;
            this.pin = pin;
        }

        /**
         * Returns true both when the list was posted as message 37 and when message 38 was posted
         * after a timeout. It returns false, with errorMessage set, for every other failure.
         */
        protected Boolean authenticate(String... params) {
            try {
                // For the task started in onCreate, pin is null unless the session already holds a
                // value.
                String certListData = PreferenceCrypto.decryptPreferenceInfo(activity, pin).toString();
                Message rxMsg = MAuthWebListActivity.this.handler.obtainMessage(37, certListData);
                MAuthWebListActivity.this.handler.sendMessage(rxMsg);
            } catch (FingerprintException f) {
                f.printStackTrace();
                errorMessage = "새로운 지문이 추가되었습니다. 처음 등록시 사용한 패스코드 또는 패턴 인증방식으로 변경됩니다.";
                // The same flag switch that the key-invalidation dialog makes, but this path
                // leaves the screen open and only shows the message through onAuthFinished.
                PreferenceManager.getDefaultSharedPreferences(MAuthWebListActivity.this.getApplicationContext()).edit().putBoolean("useFingerPrint", false).apply();
                return false;
            } catch (AuthTimeoutException ex) {
                // Built here on the background thread but used on the main thread, where message
                // 38 passes it to Reprint.authenticate.
                AuthenticationListener callback = new AuthenticationListener() {
                    @Override
                    public void onSuccess(int i) {
                        // getDialog is not null here, since this callback fires only after message
                        // 38 has created the popup.
                        MAuthWebListActivity.this.handler.getDialog().dismiss();
                        try {
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MAuthWebListActivity.this.getApplicationContext());
                            // On success the PIN encrypted under the fingerprint key is recovered,
                            // kept as the session's "onetimePassword" and used to start a new task that
                            // decrypts the list. An empty stored value closes the screen.
                            String fingerPrintDerivedEncryptedPin = sharedPreferences.getString("encryptedFingerPrintDerivedPin", "");
                            if (!TextUtils.isEmpty(fingerPrintDerivedEncryptedPin)) {
                                // The pin stored under the fingerprint key is decrypted and goes
                                // through the same session step as the pattern and PIN results in
                                // onActivityResult.
                                String pin = RsaCrypto.rsaDecryptForFingerPrintPin(fingerPrintDerivedEncryptedPin);
                                if (!TextUtils.isEmpty(pin)) {
                                    SessionManager.setOnetimePassword(pin);
                                }
                                new PinAuthTask(MAuthWebListActivity.this.handler.getActivity(), pin).execute();
                            } else {
                                MAuthUtil.centerToast(activity, "[TablePresentTask]can not found fingerprint encrypted pin");
                                MAuthWebListActivity.this.finish();
                            }
                        } catch (Exception e) {
                            // A failure here shows a toast; the popup is already closed, but the
                            // screen stays open.
                            e.printStackTrace();
                            MAuthUtil.centerToast(MAuthWebListActivity.this.handler.getActivity(), e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(AuthenticationFailureReason errorCode, boolean fatal, CharSequence reason, int moduleTag, int persistentCode) {
                        // A finger not recognised is not fatal: the sensor keeps listening and the
                        // popup stays for another try. A fatal failure closes the screen.
                        if (!fatal) {
                            MAuthUtil.centerToast(MAuthWebListActivity.this.handler.getActivity(), "지문 인증에 실패 하였습니다.");
                            return;
                        }
                        MAuthWebListActivity.this.handler.getDialog().dismiss();
                        MAuthUtil.centerToast(MAuthWebListActivity.this.handler.getActivity(), "지문 인증에 실패 하였습니다.");
                        MAuthWebListActivity.this.finish();
                    }
                };
                // Message 38 carries the listener as its object.
                Message msg = MAuthWebListActivity.this.handler.obtainMessage(38, callback);
                MAuthWebListActivity.this.handler.sendMessage(msg);
            } catch (JSONException e) {
                // The screen is closed, and errorMessage is still shown as a toast by
                // onAuthFinished.
                e.printStackTrace();
                this.errorMessage = e.getMessage();
                activity.finish();
                return false;
            } catch (ServerException s) {
                s.printStackTrace();
                // MAuthUtil.checkError receives the handler and may return a message. When it
                // returns null, a fixed re-login notice is used.
                this.errorMessage = MAuthUtil.checkError(s, activity, MAuthWebListActivity.this.handler);
                if (errorMessage == null) {
                    errorMessage = "연결이 끊겼습니다. 다시 로그인 합니다.";
                }
                return false;
            } catch (Exception e) {
                // Some exceptions have a null message; in that case onAuthFinished shows no toast.
                this.errorMessage = e.getMessage();
                return false;
            }
            return true;
        }

        /**
         * The spinner is always dismissed. On success nothing else happens here, because the
         * handler does the UI work.
         */
        protected void onAuthFinished(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (!result) {
                if (this.errorMessage != null) {
                    MAuthUtil.centerToast(MAuthWebListActivity.this.handler.getActivity(), this.errorMessage);
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return authenticate(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onAuthFinished(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the pin and the spinner are ready
            // before decryption starts.
            super.onPreExecute();
            // The session's "onetimePassword" (SessionManager) always replaces the pin given to the constructor.
            // onActivityResult and the fingerprint onSuccess set this value before starting a
            // task, so both paths end up with the same value here.
            if (SessionManager.getOnetimePassword() != null) {
                this.pin = SessionManager.getOnetimePassword();
            }
            // The spinner cannot be closed by an outside tap while the list is being read.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("저장된 정보를 읽고 있습니다.");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }
}
