/*
 * Lets the user pick where backups go (none, Dropbox or Google Drive) and starts the matching
 * backup or restore work. onCreate checks the radio button saved under "backupStore". When the
 * launch intent carries both "secureInfos" and "hashedPassword", a listener is attached so that
 * choosing a store starts a BackupTask; otherwise BackupDecryptTask runs with no password. A store
 * with no saved access token first goes through MAuthAuthorizeActivity under request code 36, and
 * the backup resumes in handleAuthorizeResult. Results under request codes 44, 45 and 46 go to
 * handleBackupLoginResult, which derives the password hash for BackupDecryptTask.
 */
package com.bradezo.mypassword.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.handler.BackupSettingHandler;
import com.bradezo.mypassword.task.BackupDecryptTask;
import com.bradezo.mypassword.task.BackupTask;

import org.json.JSONArray;

public class MAuthBackupSettingActivity extends AppCompatActivity {
    private static final String LOG_TAG = MAuthBackupSettingActivity.class.getSimpleName();

    /**
     * Created with this activity in initializeContent and passed to each BackupTask and
     * BackupDecryptTask started here.
     */
    private BackupSettingHandler backupManager = null;

    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor = null;

    private void handleAuthorizeResult(int requestCode, int resultCode, Intent data) {
        Log.v(LOG_TAG, "MAuthBackupSettingActivity-authorizeProcessResult()");
        try {
            // 47 and 35 are the cancel and success codes MAuthAuthorizeActivity sets; any other
            // result code leaves this screen open with no action.
            if (resultCode == 47) {
                MAuthUtil.centerToast(getApplicationContext(), getString(R.string.canceled));
                finish();
            } else if (resultCode == 35) {
                // These extras arrive in the launch intent that MAuthAuthorizeActivity hands back,
                // so they are the values sent by startDropBoxBackup or startGoogleDriveBackup.
                String secureInfosString = data.getStringExtra("secureInfos");
                String hashedPassword = data.getStringExtra("hashedPassword");
                JSONArray secureInfos = new JSONArray(secureInfosString);

                // The checked button picks the target, and after the sign-in it is still the store
                // the user just chose.
                RadioGroup radioGroup = (RadioGroup)findViewById(R.id.backup_radio_group);
                BackupTask backupTask = new BackupTask(
                                        backupManager,
                                        radioGroup.getCheckedRadioButtonId(),
                                        secureInfos,
                                        hashedPassword
                );
                backupTask.execute();
            }
        } catch (Exception e) {
            // A JSON parse error or any other failure shows its message and closes the screen.
            e.printStackTrace();
            MAuthUtil.centerToast(getApplicationContext(), e.getMessage());
            finish();
        }
    }

    private void startDropBoxBackup(final JSONArray secureInfos,
                                           final String hashedPassword,
                                           final int radioButtonResourceId) {
        Log.v(LOG_TAG, "MAuthBackupSettingActivity-dropBoxBackupRequest()");
        // The token is written by MAuthAuthorizeActivity. A missing key reads as "", so both an
        // absent and an empty token lead to sign-in.
        String accessToken = prefs.getString("MAuth_Dropbox_AccessToken", "");

        if (TextUtils.isEmpty(accessToken)) {
            Intent dropboxAuthIntent =
                    new Intent(MAuthBackupSettingActivity.this, MAuthAuthorizeActivity.class);
            // The backup data rides along as extras so that handleAuthorizeResult can rebuild it
            // from the result intent.
            dropboxAuthIntent.putExtra("secureInfos", secureInfos.toString());
            dropboxAuthIntent.putExtra("backupStore", "MAuth_DropBox");
            dropboxAuthIntent.putExtra("hashedPassword", hashedPassword);

            // Both stores share request code 36; the chosen store is recovered from the checked
            // radio button, not from the request code.
            MAuthBackupSettingActivity.this
                    .startActivityForResult(dropboxAuthIntent,
                            36);
        } else {
            BackupTask backupTask = new BackupTask(backupManager, radioButtonResourceId, secureInfos, hashedPassword);
            backupTask.execute();
        }
    }

    private void handleBackupLoginResult(int requestCode, int resultCode, Intent data) {
        Log.v(LOG_TAG, "MAuthBackupSettingActivity-backupLoginProcessResult()");
        // 6, 7 and 8 are handled as cancellation and 9, 10 and 11 as success, whatever the request
        // code.
        if (    resultCode == 6 ||
                resultCode == 7 ||
                resultCode == 8
                ) {
            MAuthUtil.centerToast(getApplicationContext(), getString(R.string.authorize_cancel));
            // 정상 종료.
            finish();
        } else if (     resultCode == 9 ||
                resultCode == 10 ||
                resultCode == 11
                ) {
            String hash512Password = null;
            // The secret extra depends on the request code: 45 reads "extraPin" and 44 reads
            // "extraPattern". For 46 no extra is read and the hash stays null.
            if (requestCode == 45) {
                hash512Password = RsaCrypto.drivedPinHash(data.getStringExtra("extraPin"));
            }
            else if (requestCode == 44) {
                hash512Password = RsaCrypto.drivedPinHash(data.getStringExtra("extraPattern"));
            }

            // Only a non-empty hash is saved as the one-time password; the decrypt task still
            // runs, with null, when none was derived.
            if (!TextUtils.isEmpty(hash512Password)) {
                SessionManager.setOnetimePassword(hash512Password);
            }

            BackupDecryptTask backupDecryptTask = new BackupDecryptTask(backupManager, hash512Password);
            backupDecryptTask.execute();
        } else {
            MAuthUtil.centerToast(getApplicationContext(), "[unknown error]");

            finish();
        }
    }

    /**
     * Same flow as startDropBoxBackup, keyed on the Google Drive token and the "MAuth_GoogleDrive"
     * store name.
     */
    private void startGoogleDriveBackup(final JSONArray secureInfos,
                                               final String hashedPassword,
                                               final int radioButtonResourceId) {
        Log.v(LOG_TAG, "MAuthBackupSettingActivity-googleDriveBackupRequest()");
        String accessToken = prefs.getString("MAuth_Google_Drive_AccessToken", "");

        if (TextUtils.isEmpty(accessToken)) {
            Intent googleDriveAuthIntent =
                    new Intent(MAuthBackupSettingActivity.this, MAuthAuthorizeActivity.class);
            googleDriveAuthIntent.putExtra("secureInfos", secureInfos.toString());
            googleDriveAuthIntent.putExtra("backupStore", "MAuth_GoogleDrive");
            googleDriveAuthIntent.putExtra("hashedPassword", hashedPassword);

            MAuthBackupSettingActivity.this
                    .startActivityForResult(googleDriveAuthIntent,
                            36);
        } else {
            BackupTask backupTask = new BackupTask(backupManager, radioButtonResourceId, secureInfos, hashedPassword);
            backupTask.execute();
        }
    }

    /**
     * The layout must be set before any findViewById, and prefs must be set before
     * initializeRadioButtons reads them.
     */
    private void initializeContent() {
        Log.v(LOG_TAG, "MAuthBackupSettingActivity-initializeContent()");
        setContentView(R.layout.activity_mauth_backup_setting);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        backupManager = new BackupSettingHandler(this);
    }

    /**
     * Runs before backupProcess attaches its listener, so checking the saved button here does not
     * start a backup.
     */
    private void initializeRadioButtons() {
        Log.v(LOG_TAG, "MAuthBackupSettingActivity-initializeRadioButton()");
        RadioButton noUseRadioButton = (RadioButton) findViewById(R.id.no_use_radion_button);
        RadioButton dropboxRadioButton = (RadioButton) findViewById(R.id.dropbox_radio_button);
        RadioButton googleDriveRadioButton = (RadioButton) findViewById(R.id.google_drive_radio_button);

        // A missing preference reads as "", which falls through to the no-use button; the match
        // ignores case.
        String backupAppName = prefs.getString("backupStore", "");

        if (backupAppName.equalsIgnoreCase(
                "MAuth_DropBox")) {
            dropboxRadioButton.setChecked(true);
        } else if (backupAppName
                .equalsIgnoreCase("MAuth_GoogleDrive")) {
            googleDriveRadioButton.setChecked(true);
        } else {
            // don't used or unknown.
            noUseRadioButton.setChecked(true);
        }
    }

    private void initializeActionBar() {
        Log.v(LOG_TAG, "MAuthBackupSettingActivity-initializeActionBar()");
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setTitleTextColor(getResources().getColor(R.color.MyPasswordColor));

        // Not null here, because the toolbar was just installed as the support action bar.
        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The listener fires only when the selection changes. The saved store, already checked, starts
     * a backup only after another button is chosen and it is then chosen again.
     */
    public void backupProcess(final JSONArray secureInfos, final String hashedPassword) {
        Log.v(LOG_TAG, "MAuthBackupSettingActivity-backupProcess()");
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.backup_radio_group);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioButtonResourceId) {
                if (radioButtonResourceId ==
                        R.id.dropbox_radio_button) {
                    // dropbox Backup
                    startDropBoxBackup(secureInfos, hashedPassword, radioButtonResourceId);
                } else if (radioButtonResourceId ==
                        R.id.google_drive_radio_button) {
                    // google drive Backup
                    startGoogleDriveBackup(secureInfos, hashedPassword, radioButtonResourceId);
                } else {
                    // Choosing no-use removes the stored "backupStore", so the next visit checks
                    // no-use; saved access tokens are kept.
                    prefsEditor.remove(
                            "backupStore").apply();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(LOG_TAG, "MAuthBackupSettingActivity-onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes other than 36, 44, 45 and 46 are ignored.
        if (requestCode == 36) {
            handleAuthorizeResult(requestCode, resultCode, data);
        } else if (     requestCode ==
                        45 ||
                requestCode == 44 ||
                requestCode == 46) {
            handleBackupLoginResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "MAuthBackupSettingActivity-onCreate()");
        try {
            super.onCreate(savedInstanceState);
            initializeContent();
            initializeActionBar();
            initializeRadioButtons();

            Intent extraIntent = getIntent();

            // Both extras are needed to back up. If either is missing the screen restores instead,
            // through BackupDecryptTask with a null password.
            if (     extraIntent.hasExtra("secureInfos") &&
                    extraIntent.hasExtra("hashedPassword")) {
                String secureInfosString =
                        extraIntent.getStringExtra("secureInfos");
                String hashedPassword =
                        extraIntent.getStringExtra("hashedPassword");
                JSONArray secureInfos =
                        new JSONArray(secureInfosString);

                backupProcess(secureInfos, hashedPassword);
            } else {
                BackupDecryptTask backupDecryptTask = new BackupDecryptTask(backupManager, null);
                backupDecryptTask.execute();
            }
        }catch (Exception e) {
            // A malformed secureInfos string or any setup failure shows its message and closes the
            // screen.
            e.printStackTrace();
            MAuthUtil.centerToast(this, e.getMessage());

            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Log.v(LOG_TAG, "MAuthBackupSettingActivity-onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(LOG_TAG, "MAuthBackupSettingActivity-onOptionsItemSelected()");
        int id = item.getItemId();

        // The toolbar's up arrow closes the screen; the item is still passed to super.
        if(id == android.R.id.home) {
            finish(); // back 버튼
        }
        return super.onOptionsItemSelected(item);
    }
}
