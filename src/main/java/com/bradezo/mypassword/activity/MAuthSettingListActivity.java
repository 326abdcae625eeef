/*
 * Shows the settings list: an unlock row always at position 0, and a backup row at position 1 only
 * when the "subscribe" preference is true. Each row's description shows the current choice, taken
 * from MAuthUtil for the unlock method and from the "backupStore" preference for backup. Tapping a
 * row opens MAuthUnlockSettingActivity or MAuthBackupSettingActivity, and onStart rewrites the
 * descriptions so changes made there appear on return. Without a subscription, the stored
 * "backupStore" value is removed both when the list is built and on each start.
 */
package com.bradezo.mypassword.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.common.SettingItem;
import com.bradezo.mypassword.common.SettingListAdapter;
import com.bradezo.mypassword.common.util.MAuthUtil;

/**
 * 설정 목록 화면
 * 잠금 및 백업 설정 항목 표시
 */

public class MAuthSettingListActivity extends AppCompatActivity {
    private static final String TAG = MAuthSettingListActivity.class.getSimpleName();
    /**
     * Built once in onCreate; onStart edits its items in place rather than rebuilding it.
     */
    private SettingListAdapter settingAdapter = null;
    private ListView settingList = null;
    private SharedPreferences preferences = null;
    /**
     * A single editor created in onCreate is reused, and each removal is applied immediately.
     */
    private SharedPreferences.Editor preferencesEditor = null;

    // 설정 화면 표시 내용 초기화
    private void initializeListView() {
        Log.v(TAG, "MAuthSettingListActivity-initializeListView()");

        settingList = (ListView) findViewById(R.id.setting_listview);
        settingList.setAdapter(settingAdapter);
        settingList.setLongClickable(false);
        // Position 1 exists only when the backup row was added.
        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // 잠금 설정 화면
                if (position == 0) {
                    Intent appIntent = new Intent(getApplicationContext(), MAuthUnlockSettingActivity.class);
                    startActivity(appIntent);
                }
                // 백업 및 복구 설정 화면
                else if (position == 1) {
                    Intent backupIntent = new Intent(getApplicationContext(), MAuthBackupSettingActivity.class);
                    startActivity(backupIntent);
                }
            }
        });
    }

    // 잠금 사용 설정 조회
    private String getUnlockLabel() {
        Log.v(TAG, "MAuthSettingListActivity-getUnlock()");

        // Fingerprint is checked first, then pattern, then PIN, so the first enabled method in
        // that order is shown; the unknown label is used when none is set.
        String label = null;

        // 잠금 사용 설정에 따른 잠금 표시 설정
        if (MAuthUtil.isFingerPrintAuth(getApplicationContext()))
            label = getString(R.string.fingerprint);
        else if (MAuthUtil.isPatternAuth(getApplicationContext()))
            label = getString(R.string.pattern);
        else if (MAuthUtil.isPinAuth(getApplicationContext()))
            label = getString(R.string.passcode);
        else
            label = getString(R.string.unknown);

        return  label;
    }

    // 백업 사용 설정 조회
    private String getBackupStoreLabel() {
        Log.v(TAG, "MAuthSettingListActivity-getBackupStore()");

        String label = null;

        // 백업 설정 값에 따른 표시 설정
        String backupStore = preferences.getString("backupStore", "");
        // A missing key gives an empty string, which matches neither name and shows the not-in-use
        // label; the match ignores case.
        if (backupStore.equalsIgnoreCase("MAuth_DropBox"))
            label = getString(R.string.dropbox);
        else if (backupStore.equalsIgnoreCase("MAuth_GoogleDrive"))
            label = getString(R.string.google_drive);
        else
            label = getString(R.string.no_use);

        return label;
    }

    // 리스트 데이터 설정
    private void initializeListAdapter() {
        Log.v(TAG, "MAuthSettingListActivity-initializeListAdapter()");

        settingAdapter = new SettingListAdapter();
        settingAdapter.addItem(ContextCompat.getDrawable(this, R.drawable.phone),
                getString(R.string.pref_header_unlock), getUnlockLabel());

        // 결제한 경우에 한해 백업 기능 사용 가능
        if (preferences.getBoolean("subscribe", false)) {
            settingAdapter.addItem(ContextCompat.getDrawable(this, R.drawable.cloud),
                    getString(R.string.set_backup_title), getBackupStoreLabel());
        }
        else {
            // 결제 정보가 없는 경우 백업 설정 값 초기화
            preferencesEditor.remove("backupStore").apply();
        }
    }

    // 툴바(ActionBar) 초기화
    private void initializeActionBar() {
        Log.v(TAG, "MAuthSettingListActivity-initializeActionBar()");

        Toolbar settingToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(settingToolbar);
        settingToolbar.setTitleTextColor(getResources().getColor(R.color.MyPasswordColor));

        // 뒤로가기 버튼 표시
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "MAuthSettingListActivity-onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mauth_setting_list);

        // Preferences must be ready before initializeListAdapter, which reads "subscribe" and may
        // remove "backupStore".
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        preferencesEditor = preferences.edit();

        initializeActionBar();
        // The adapter is built before the list view, so setAdapter receives it rather than null.
        initializeListAdapter();
        initializeListView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "MAuthSettingListActivity-onOptionsItemSelected()");

        // 뒤로가기 버튼
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "MAuthSettingListActivity-onStart()");

        super.onStart();

        // onStart also runs right after onCreate, so on first display the labels are read twice.
        SettingItem setting = (SettingItem) settingAdapter.getItem(0);
        setting.setDesc(getUnlockLabel());

        // 결제한 경우 백업 설정 표시 갱신
        if (preferences.getBoolean("subscribe", false)) {
            // The backup row is refreshed under the same subscribe check used when the rows were
            // built.
            setting = (SettingItem) settingAdapter.getItem(1);
            setting.setDesc(getBackupStoreLabel());
        }
        else {
            // 결제 정보가 없는 경우 백업 설정 값 초기화
            preferencesEditor.remove("backupStore").apply();
        }

        // invalidateViews redraws the visible rows so the changed descriptions appear without
        // rebuilding the adapter.
        settingList.invalidateViews();
    }
}
