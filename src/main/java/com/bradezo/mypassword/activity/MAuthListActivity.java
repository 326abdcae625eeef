/*
 * Shows the user's saved site entries in a list and lets them add, modify or delete one through a
 * bottom sheet and dialogs. Each operation is handed to a background task that reports back
 * through a ListHandler bound to this activity. onCreate builds the view and preferences, then the
 * handler, then the sheet, and only then starts loading, because each step reads what the earlier
 * one made. A PIN or pattern returned by another screen is routed by request code, hashed, kept
 * as the session's "onetimePassword" (SessionManager) and passed to a restarted task. The list listeners, the sheet and these
 * result handlers share selectedPosition, prefs and the sheet state.
 */
package com.bradezo.mypassword.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.ItemListAdapter;
import com.bradezo.mypassword.common.PasswordKeyboardController;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.handler.ListHandler;
import com.bradezo.mypassword.task.AddDataTask;
import com.bradezo.mypassword.task.BackupTask;
import com.bradezo.mypassword.task.DeleteDataTask;
import com.bradezo.mypassword.task.ListViewPresentTask;
import com.bradezo.mypassword.task.ModifyDataTask;
import com.bradezo.mypassword.task.ModifyItemTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extends AppCompatActivity so the support toolbar, the support AlertDialog and the design-library
 * bottom sheet can be used.
 */
public class MAuthListActivity extends AppCompatActivity {
    private static final String TAG = MAuthListActivity.class.getSimpleName();

    /**
     * Created in initializeListView and handed out by getListViewAdapter; it is null until
     * onCreate has run.
     */
    private ItemListAdapter listViewAdapter = null;
    private ListView listView = null;
    /**
     * Receives the results of every background task started here. It is created before the sheet
     * and the first load, so their listeners and tasks get a non-null handler.
     */
    private ListHandler handler = null;
    /**
     * Moves the sheet between HIDDEN, EXPANDED and COLLAPSED. dispatchTouchEvent reads its state
     * to decide whether an outside tap should close the sheet.
     */
    private BottomSheetBehavior bottomSheetBehavior = null;
    private View bottomSheetView = null;
    /**
     * Attached to the password field each time the sheet is set up for adding or modifying.
     */
    private PasswordKeyboardController sheetHelper = null;
    /**
     * Index of the last tapped row, and -1 until a row is tapped. The sheet's delete button uses
     * it, and only setModifyBottomSheet makes that button visible, which runs right after this is
     * set.
     */
    private int selectedPosition = -1;

    private SharedPreferences prefs = null;
    /**
     * One editor kept for the activity's lifetime. Each result handler calls apply on it, which
     * writes asynchronously.
     */
    private SharedPreferences.Editor prefsEditor = null;

    private void initializeContent() {
        Log.v(TAG, "MAuthListActivity-initializeContent()");
        setContentView(R.layout.activity_mauth_list);
        // Keeps the display on while this list is open; onPause clears the flag and onResume sets
        // it again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The default preferences hold "secureInfos", "encryptedKey" and "subscribe", which this class
        // reads; the session's hashed PIN stays in SessionManager.
        prefs = PreferenceManager.getDefaultSharedPreferences(MAuthListActivity.this.getApplicationContext());
        prefsEditor = prefs.edit();
    }

    private void initializeActionBar() {
        Log.v(TAG, "MAuthListActivity-initializeActionBar()");
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.MyPasswordColor));
        ActionBar actionBar = getSupportActionBar();
        // Shows a back arrow; pressing it arrives in onOptionsItemSelected as android.R.id.home
        // and closes the activity.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void initializeListView() {
        Log.v(TAG, "MAuthListActivity-initializeListView()");
        // Must exist before any click listener or task below runs, since every task started here
        // is given this handler.
        this.handler = new ListHandler(this);
        this.listViewAdapter = new ItemListAdapter(this);
        this.listView = (ListView) findViewById(R.id.password_listview);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Stored so the sheet's delete button later deletes this same row.
                selectedPosition = position;
                setModifyBottomSheet(position);
            }
        });
        // A long press offers deletion directly without opening the sheet. Returning true consumes
        // the press, so no item click follows it.
        this.listView.setLongClickable(true);
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteConfirmDialog(position);
                return true;
            }
        });
    }

    /**
     * Configures the sheet's own toolbar (toolbar2, not the activity toolbar), whose navigation
     * icon closes the sheet. Each call replaces the earlier navigation listener.
     */
    void setToolBar(String title) {
        Log.v(TAG, "MAuthListActivity-setToolBar()");
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        toolbar.setTitleTextColor(getResources().getColor(R.color.MyPasswordColor));
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBottomSheet();
            }
        });

    }

    private void initializeBottomSheet() {
        Log.v(TAG, "MAuthListActivity-initializeBottomSheet()");
        bottomSheetView = findViewById(R.id.bottomSheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        // When the user drags the sheet down to COLLAPSED, hideBottomSheet restores the normal
        // colours and sends the sheet on to HIDDEN.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    hideBottomSheet();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
        // Starts hidden until showBottomSheet expands it.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        sheetHelper = new PasswordKeyboardController(bottomSheetView);

        // Stops the soft keyboard from opening on its own when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final ImageButton deleteBtn = (ImageButton) findViewById(R.id.delete_button);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the row last tapped in the list, not a row chosen inside the sheet.
                showDeleteConfirmDialog(selectedPosition);
            }
        });
    }

    /**
     * Greys the window, app bar and list behind the sheet and keeps the sheet white so it stands
     * out, then expands it.
     */
    public void showBottomSheet() {
        Log.v(TAG, "MAuthListActivity-showBottomSheet()");
        this.getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.greyish));
        findViewById(R.id.appbar).setBackgroundResource(R.drawable.border_bottom_mypassword_grey);
        findViewById(R.id.password_listview).setBackgroundColor(getResources().getColor(R.color.greyish));
        findViewById(R.id.bottomSheet).setBackgroundColor(getResources().getColor(R.color.white));
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void hideBottomSheet() {
        Log.v(TAG, "MAuthListActivity-hideBottomSheet()");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard first, using the sheet's window token, so it does not stay over the
        // list after the sheet goes.
        imm.hideSoftInputFromWindow(bottomSheetView.getWindowToken(), 0);

        this.getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));
        findViewById(R.id.appbar).setBackgroundResource(R.drawable.border_bottom_mypassword);
        findViewById(R.id.password_listview).setBackgroundColor(getResources().getColor(R.color.white));
        // Sets COLLAPSED and then HIDDEN so the sheet ends hidden. The callback registered in
        // initializeBottomSheet also calls this method when it reports COLLAPSED.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }


    private void presentListView() {
        Log.v(TAG, "MAuthListActivity-presentListView()");
        // Loads only when both the stored entries and the encrypted key are non-empty. On first
        // use, with both preferences empty, no task runs and nothing is loaded.
        if (!prefs.getString("secureInfos", "").isEmpty() && !prefs.getString("encryptedKey", "").isEmpty()) {
            new ListViewPresentTask(handler).execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "MAuthListActivity-onCreate()");
        super.onCreate(savedInstanceState);

        // Order matters here: the content view and prefs come first, then the handler and list,
        // then the sheet. presentListView runs last because it reads prefs and hands the handler
        // to a task.
        initializeContent();
        initializeActionBar();
        initializeListView();
        initializeBottomSheet();
        presentListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.v(TAG, "MAuthListActivity-onCreateOptionsMenu()");
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "MAuthListActivity-onOptionsItemSelected()");
        // Home closes the activity. The add item opens the sheet in add mode unless the free row
        // limit has been reached.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_add) {
            boolean isSubscribed = prefs.getBoolean("subscribe", false);
            // Unsubscribed users can hold at most 10 rows. With 10 rows, getCount() returns 10,
            // which is greater than 9, so the subscribe dialog opens. With 9 rows, the add sheet
            // opens instead.
            if (!isSubscribed && listView.getCount() > 9) {
                showSubRequestDialog();
            } else {
                // The sheet is set up for adding before it is shown, so it appears with cleared
                // fields rather than leftover modify values.
                setAddBottomSheet();
                showBottomSheet();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the dialog it showed; the only caller here ignores the returned value.
     */
    private AlertDialog showSubRequestDialog() {
        Log.v(TAG, "MAuthListActivity-showSubRequestDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.need_subscribe_add_password_msg));
        builder.setPositiveButton(getString(R.string.subscribe), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Subscribe opens MAuthPaymentActivity; this list stays beneath it because
                        // it is not finished.
                        Intent intent = new Intent(MAuthListActivity.this, MAuthPaymentActivity.class);
                        startActivity(intent);
                    }
                }
        );
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallow the back key so the dialog stays open
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                    return true;
                }
                return false;
            }
        });
        dialog.setIcon(getResources().getDrawable(R.drawable.ic_payment));
        // Together with the key listener above, this leaves the two buttons as the way to close
        // the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        return dialog;
    }

    /**
     * Resets one sheet field for add mode. setEnabled(true) undoes the disabled site field that
     * setModifyBottomSheet leaves behind.
     */
    void clearEditText(EditText editText) {
        Log.v(TAG, "MAuthListActivity-clearEditText()");
        editText.setHintTextColor(getResources().getColor(R.color.MyPasswordColor));
        editText.setEnabled(true);
        editText.setSingleLine(true);
        editText.setText("");
        editText.clearFocus();
    }

    /**
     * Prepares the sheet for editing the row at position. The site field is disabled so only id,
     * alias and password can change, and the fields are not cleared as they are in add mode.
     * ModifyItemTask starts last, after the button listener is in place.
     */
    void setModifyBottomSheet(int position) {
        Log.v(TAG, "MAuthListActivity-setModifyBottomSheet()");
        setToolBar(getString(R.string.modify_password));

        ImageButton deleteImgBtn = (ImageButton) findViewById(R.id.delete_button);
        deleteImgBtn.setVisibility(View.VISIBLE);

        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.behavior_site_layout);
        textInputLayout.setHint(getString(R.string.site_address));
        textInputLayout = (TextInputLayout) findViewById(R.id.behavior_id_layout);
        textInputLayout.setHint(getString(R.string.site_id));

        textInputLayout = (TextInputLayout) findViewById(R.id.behavior_alias_layout);
        textInputLayout.setVisibility(View.VISIBLE);
        textInputLayout.setHint(getString(R.string.site_alias));
        textInputLayout = (TextInputLayout) findViewById(R.id.behavior_password_layout);
        textInputLayout.setHint(getString(R.string.password));

        EditText editText = (EditText) findViewById(R.id.behavior_edit_site);
        // Site is the one field locked in modify mode; setAddBottomSheet re-enables it through
        // clearEditText.
        editText.setEnabled(false);
        editText.setHintTextColor(getResources().getColor(R.color.MyPasswordColor));
        editText.setSingleLine(true);
        editText.clearFocus();

        editText = (EditText) findViewById(R.id.behavior_edit_id);
        editText.setHintTextColor(getResources().getColor(R.color.MyPasswordColor));
        editText.setSingleLine(true);
        editText.clearFocus();

        editText = (EditText) findViewById(R.id.behavior_edit_alias);
        editText.setVisibility(View.VISIBLE);
        editText.setHintTextColor(getResources().getColor(R.color.MyPasswordColor));
        editText.setSingleLine(true);
        editText.clearFocus();

        editText = (EditText) findViewById(R.id.behavior_edit_password);
        editText.setHintTextColor(getResources().getColor(R.color.MyPasswordColor));
        editText.clearFocus();
        sheetHelper.attach(editText);

        Button button = (Button) findViewById(R.id.behavior_button);
        button.setText(getString(R.string.modify));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts without a hash; handleModifyResult later restarts this task with one.
                new ModifyDataTask(handler).execute(new String[0]);
            }
        });
        new ModifyItemTask(handler, position).execute();
    }

    /**
     * Prepares the sheet for a new entry. It hides delete because there is no row yet, sets
     * example hints and clears every field, which also re-enables site.
     */
    void setAddBottomSheet() {
        Log.v(TAG, "MAuthListActivity-setAddBottomSheet()");
        setToolBar(getString(R.string.add_site));

        ImageButton deleteImgBtn = (ImageButton) findViewById(R.id.delete_button);
        deleteImgBtn.setVisibility(View.GONE);

        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.behavior_site_layout);
        textInputLayout.setHint(getString(R.string.input_site_address_ex));
        clearEditText((EditText) findViewById(R.id.behavior_edit_site));
        textInputLayout = (TextInputLayout) findViewById(R.id.behavior_id_layout);
        textInputLayout.setHint(getString(R.string.input_id));
        clearEditText((EditText) findViewById(R.id.behavior_edit_id));
        textInputLayout = (TextInputLayout) findViewById(R.id.behavior_alias_layout);
        textInputLayout.setVisibility(View.VISIBLE);
        textInputLayout.setHint(getString(R.string.input_site_alias));
        EditText editText = (EditText) findViewById(R.id.behavior_edit_alias);
        editText.setVisibility(View.VISIBLE);
        clearEditText(editText);
        textInputLayout = (TextInputLayout) findViewById(R.id.behavior_password_layout);
        textInputLayout.setHint(getString(R.string.input_password));
        editText = (EditText) findViewById(R.id.behavior_edit_password);
        clearEditText(editText);
        sheetHelper.attach(editText);

        Button button = (Button) findViewById(R.id.behavior_button);
        button.setText(getString(R.string.add));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts without a hash; handleAddResult restarts this task with one.
                new AddDataTask(handler).execute();
            }
        });
    }


    /**
     * Closes an expanded sheet on any tap outside its on-screen bounds. getGlobalVisibleRect and
     * getRawX/getRawY both use screen coordinates: with the sheet spanning y 600 to 1800, a tap at
     * (10, 50) falls outside and closes it. Returning true swallows that ACTION_DOWN, so the list
     * row under the finger is not also clicked. All other events go to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.v(TAG, "MAuthListActivity-dispatchTouchEvent()");
        int action = ev.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                Rect outRect = new Rect();
                bottomSheetView.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    hideBottomSheet();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns the adapter made in initializeListView, or null before onCreate has run it.
     */
    public ItemListAdapter getListViewAdapter() {
        Log.v(TAG, "MAuthListActivity-getListViewAdapter()");
        return this.listViewAdapter;
    }

    public ListView getListView() {
        Log.v(TAG, "MAuthListActivity-getListView()");
        return this.listView;
    }

    /**
     * position is final so the button listener can capture it. For the sheet's delete button, the
     * value passed in is selectedPosition.
     */
    private void showDeleteConfirmDialog(final int position) {
        Log.v(TAG, "MAuthListActivity-showDeleteConfirmDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(getResources().getDrawable(R.drawable.trash));
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.delete_confirm)).setCancelable(false);

        // Not cancelable, so back or an outside tap cannot dismiss it; only Delete or Cancel
        // closes it.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Dismisses before starting the task. This first attempt carries no hash,
                        // and handleDeleteResult restarts the task with one.
                        new DeleteDataTask(handler, position).execute();
                    }
                }
        );
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Acts only on result code 35 and ignores any other result code. It parses the returned
     * "secureInfos" string as a JSONArray, starts a LIST backup with it and the returned
     * hashedPassword, and sends the array's text to the handler as message what 20. If parsing
     * fails, the error message is shown and the activity finishes.
     */
    private void handleAuthorizeResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "MAuthListActivity-authorizeProcessResult()");
        if (resultCode == 35) {
            String hashedPassword = null;
            try {
                hashedPassword = data.getStringExtra("hashedPassword");
                String secureInfosString = data.getStringExtra("secureInfos");
                JSONArray secureInfos = new JSONArray(secureInfosString);
                new BackupTask(BackupTask.BackupType.LIST, handler, true, secureInfos, hashedPassword).execute();
                // Sent right after the backup task is started, without waiting for that task.
                Message msg = handler.obtainMessage(20, secureInfos.toString());
                handler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Result codes 9 and 10 both count as success and reload the list. Codes 6 or 7 show a cancel
     * toast and close the activity, and any other code is ignored. For request 15 the hash comes
     * from "extraPin", and for 16 from "extraPattern".
     */
    private void handleReadResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "MAuthListActivity-readProcessResult()");
        if (resultCode != 9 && resultCode != 10) {
            if (resultCode == 6 || resultCode == 7) {
                MAuthUtil.centerToast(this, R.string.cancel);
                finish();
            }
        } else {
            String hashedBioPass = null;
            if (requestCode == 15) {
                String inputPin = data.getStringExtra("extraPin");
                hashedBioPass = RsaCrypto.drivedPinHash(inputPin);
            }
            if (requestCode == 16) {
                String pattern = data.getStringExtra("extraPattern");
                hashedBioPass = RsaCrypto.drivedPinHash(pattern);
            }

            // A null or empty hash is not stored, but the task below is still started with it.
            if (!TextUtils.isEmpty(hashedBioPass)) {
                SessionManager.setOnetimePassword(hashedBioPass);
            }
            // Unlike presentListView, this load passes the hash and skips the preference check.
            new ListViewPresentTask(handler, hashedBioPass).execute();
        }
    }

    /**
     * Same pattern for modify. On result 9 or 10, request 27 hashes "extraPin" and 28 hashes
     * "extraPattern", then ModifyDataTask runs again with the hash; other results do nothing.
     */
    private void handleModifyResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "MAuthListActivity-modifyProcessResult()");
        if (resultCode == 9 || resultCode == 10) {

            String hashedBioPass = null;
            if (requestCode == 27) {
                String inputPin = data.getStringExtra("extraPin");
                hashedBioPass = RsaCrypto.drivedPinHash(inputPin);
            }
            if (requestCode == 28) {
                String pattern = data.getStringExtra("extraPattern");
                hashedBioPass = RsaCrypto.drivedPinHash(pattern);
            }

            if (!TextUtils.isEmpty(hashedBioPass)) {
                SessionManager.setOnetimePassword(hashedBioPass);
            }
            new ModifyDataTask(handler, hashedBioPass).execute(new String[0]);
        }
    }

    /**
     * Add version of the same pattern: requests 24 and 25 choose PIN or pattern, and AddDataTask
     * is rerun with the hash on result 9 or 10.
     */
    private void handleAddResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "MAuthListActivity-addProcessResult()");
        if (resultCode == 9 || resultCode == 10) {
            String hashedBioPass = null;
            if (requestCode == 24) {
                String inputPin = data.getStringExtra("extraPin");
                hashedBioPass = RsaCrypto.drivedPinHash(inputPin);
            }
            if (requestCode == 25) {
                String pattern = data.getStringExtra("extraPattern");
                hashedBioPass = RsaCrypto.drivedPinHash(pattern);
            }

            if (!TextUtils.isEmpty(hashedBioPass)) {
                SessionManager.setOnetimePassword(hashedBioPass);
            }
            new AddDataTask(handler, hashedBioPass).execute();
        }
    }

    /**
     * Delete version for requests 18 and 19. Here the row index travels in the returned intent as
     * "position", rather than being taken from selectedPosition.
     */
    private void handleDeleteResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "MAuthListActivity-deleteProcessResult()");
        if (resultCode == 9 || resultCode == 10) {
            // Defaults to -1 when the intent has no "position" extra, and the value is passed on
            // as is to DeleteDataTask.
            int position = data.getIntExtra("position", -1);
            String hashedBioPass = null;
            if (requestCode == 18) {
                String inputPin = data.getStringExtra("extraPin");
                hashedBioPass = RsaCrypto.drivedPinHash(inputPin);
            }
            if (requestCode == 19) {
                String pattern = data.getStringExtra("extraPattern");
                hashedBioPass = RsaCrypto.drivedPinHash(pattern);
            }

            if (!TextUtils.isEmpty(hashedBioPass)) {
                SessionManager.setOnetimePassword(hashedBioPass);
            }

            new DeleteDataTask(handler, position, hashedBioPass).execute();

        }
    }

    /**
     * Re-reads a row for editing after request 21 or 22. The else-if here behaves like the
     * separate ifs in the sibling handlers, because the two codes cannot both match.
     */
    private void handleModifyReadResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "MAuthListActivity-modifyReadProcessResult()");
        if (resultCode == 9 || resultCode == 10) {
            String hashedBioPass = null;
            if (requestCode == 21) {
                String inputPin = data.getStringExtra("extraPin");
                hashedBioPass = RsaCrypto.drivedPinHash(inputPin);
            } else if (requestCode == 22) {
                String pattern = data.getStringExtra("extraPattern");
                hashedBioPass = RsaCrypto.drivedPinHash(pattern);
            }

            if (!TextUtils.isEmpty(hashedBioPass)) {
                SessionManager.setOnetimePassword(hashedBioPass);
            }
            // Read after the hash is stored. The position again comes from the returned intent,
            // and is -1 if absent.
            int position = data.getIntExtra("position", -1);
            new ModifyItemTask(handler, position, hashedBioPass).execute();
        }
    }

    /**
     * Routes results by request code pairs, where the lower code of each pair carries a PIN and
     * the higher a pattern. The pairs are 15/16 read, 24/25 add, 21/22 modify-read, 27/28 modify
     * and 18/19 delete, with 36 alone for authorize; unlisted codes are ignored. For example,
     * request 25 with result 9 reaches handleAddResult, which hashes "extraPattern".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "MAuthListActivity-onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 36) {
            handleAuthorizeResult(requestCode, resultCode, data);

        } else if (requestCode == 15 || requestCode == 16) {
            handleReadResult(requestCode, resultCode, data);

        } else if (requestCode == 24 || requestCode == 25) {
            handleAddResult(requestCode, resultCode, data);

        } else if (requestCode == 21 || requestCode == 22) {
            handleModifyReadResult(requestCode, resultCode, data);

        } else if (requestCode == 27 || requestCode == 28) {
            handleModifyResult(requestCode, resultCode, data);

        } else if (requestCode == 18 || requestCode == 19) {
            handleDeleteResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sets the keep-screen-on flag again each time the activity returns to the foreground, since
     * onPause clears it.
     */
    @Override
    protected void onResume() {
        Log.v(TAG, "MAuthListActivity-onResume()");
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "MAuthListActivity-onPause()");
        super.onPause();
        // Lets the display sleep while another screen, such as MAuthPaymentActivity, is in front.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "MAuthListActivity-onDestroy()");
        // Clears the flag once more before teardown; onPause has normally done so already.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
}
