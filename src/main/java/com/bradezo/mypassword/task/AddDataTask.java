/*
 * Saves one login entry read from the list activity's bottom-sheet form (site, id, password,
 * optional alias, creation time) into the encrypted list, then may prompt for a backup.
 * onPreExecute builds the entry on the UI thread, and validates the form only when the
 * one-argument constructor was used. doInBackground decrypts the stored list, replaces the entry
 * with the same url or appends it, and then either encrypts the list again and posts message 20 to
 * the ListHandler, or keeps it in secureInfos. When secureInfos is set, onPostExecute picks a
 * backup path from the "subscribe" and "backupStore" preferences. An auth timeout instead posts
 * message 22 with a fingerprint listener, which retries with a new task.
 */
package com.bradezo.mypassword.task;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthAuthorizeActivity;
import com.bradezo.mypassword.activity.MAuthBackupSettingActivity;
import com.bradezo.mypassword.activity.MAuthListActivity;
import com.bradezo.mypassword.activity.MAuthPaymentActivity;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.exception.AuthTimeoutException;
import com.bradezo.mypassword.common.exception.FingerprintException;
import com.bradezo.mypassword.common.exception.ServerException;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.common.util.SessionManager;
import com.bradezo.mypassword.handler.ListHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDataTask extends AsyncTask<String, Void, Boolean> {
	private static final String TAG = AddDataTask.class.getSimpleName();

	private MAuthListActivity listActivity = null;
	private JSONObject entry = null;
	private String hashedPassword = null;
	private String errorMessage = null;
	/**
	 * Non-null only when doInBackground decided a backup prompt is due; onPostExecute acts on the
	 * list only when it is set.
	 */
	private JSONArray secureInfos = null;
	/**
	 * True only through the one-argument constructor; a retry through the two-argument constructor
	 * skips form checks and does not hide the bottom sheet.
	 */
	private boolean validateInput = false;
	private ListHandler fragment = null;
	private SharedPreferences preferences = null;
	/**
	 * One editor shared by every preference write in this task; each write is applied straight
	 * away.
	 */
	private SharedPreferences.Editor editor = null;

	public AddDataTask(ListHandler fragment){
		Log.v(TAG, "AddDataTask() 1");

		this.fragment = fragment;
		listActivity = (MAuthListActivity)fragment.getActivity();
		validateInput = true;
		preferences = PreferenceManager.getDefaultSharedPreferences(listActivity);
		editor = preferences.edit();
	}

	public AddDataTask(ListHandler fragment, String hashedPassword){
		Log.v(TAG, "AddDataTask() 2");

		this.fragment = fragment;
		listActivity = (MAuthListActivity)fragment.getActivity();
		this.hashedPassword = hashedPassword;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(listActivity);
		editor = preferences.edit();
	}

	private void googleDriveBackupRequest(){
		Log.v(TAG, "AddDataTask-googleDriveBackupRequest()");

		// With no stored Google Drive token, the list, store name and hash go to
		// MAuthAuthorizeActivity, started for request code 36. Otherwise the store is recorded, a
		// BackupTask is started with true, and the list is posted as message 20.
		if(TextUtils.isEmpty(preferences.getString("MAuth_Google_Drive_AccessToken", ""))) {
			Intent intent = new Intent(listActivity, MAuthAuthorizeActivity.class);
			intent.putExtra("secureInfos", secureInfos.toString());
			intent.putExtra("backupStore", "MAuth_GoogleDrive");
			intent.putExtra("hashedPassword", hashedPassword);
			listActivity.startActivityForResult(intent, 36);
		} else {
			editor.putString("backupStore", "MAuth_GoogleDrive").apply();
			new BackupTask(BackupTask.BackupType.LIST, fragment, true, secureInfos, hashedPassword).execute();
			Message msg = fragment.obtainMessage(20, secureInfos.toString());
			fragment.sendMessage(msg);
		}
	}

	private void dropBoxBackupRequest(){
		Log.v(TAG, "AddDataTask-dropBoxBackupRequest()");

		String dropboxAccessToken = preferences.getString("MAuth_Dropbox_AccessToken", "");
		// Follows the same two paths as googleDriveBackupRequest, keyed on the Dropbox token.
		if(TextUtils.isEmpty(dropboxAccessToken)) {
			Intent intent = new Intent(listActivity, MAuthAuthorizeActivity.class);
			intent.putExtra("secureInfos", secureInfos.toString());
			intent.putExtra("backupStore", "MAuth_DropBox");
			intent.putExtra("hashedPassword", hashedPassword);
			intent.putExtra("backupStore", "MAuth_DropBox");
			listActivity.startActivityForResult(intent, 36);
		} else {
			editor.putString("backupStore", "MAuth_DropBox").apply();
			new BackupTask(BackupTask.BackupType.LIST, fragment, true, secureInfos, hashedPassword).execute();
			Message msg = fragment.obtainMessage(20, secureInfos.toString());
			fragment.sendMessage(msg);
		}
	}

	private void showRequestBackupDialog(){
		Log.v(TAG, "AddDataTask-showRequestBackupDialog()");

		AlertDialog.Builder builder = new AlertDialog.Builder(listActivity);
		builder.setMessage(listActivity.getString(R.string.backup_info_msg));
		// Both buttons start a BackupTask with false and post message 20; the positive one also
		// opens MAuthBackupSettingActivity with the list and hash.
		builder.setPositiveButton(listActivity.getString(R.string.set_backup), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new BackupTask(BackupTask.BackupType.LIST, fragment, false, secureInfos, hashedPassword).execute();
				Message msg = fragment.obtainMessage(20, secureInfos.toString());
				fragment.sendMessage(msg);
				Intent intent = new Intent(listActivity, MAuthBackupSettingActivity.class);
				intent.putExtra("secureInfos", secureInfos.toString());
				intent.putExtra("hashedPassword", hashedPassword);
				listActivity.startActivity(intent);
			}
		});
		builder.setNegativeButton(listActivity.getString(R.string.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new BackupTask(BackupTask.BackupType.LIST, fragment, false, secureInfos, hashedPassword).execute();
				Message msg = fragment.obtainMessage(20, secureInfos.toString());
				fragment.sendMessage(msg);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true on the back key's release consumes it, so back cannot close the
				// dialog. Together with setCanceledOnTouchOutside(false), a button must be chosen.
				return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled());
			}
		});
		dialog.setIcon(listActivity.getResources().getDrawable(R.drawable.cloud));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// Posted as soon as the dialog shows, before any choice; either button then posts message
		// 20 again.
		Message msg = fragment.obtainMessage(20, secureInfos.toString());
		fragment.sendMessage(msg);
	}

	private AlertDialog showBackupSubRequestDialog(){
		Log.v(TAG, "AddDataTask-showBackupSubRequestDialog()");

		AlertDialog.Builder builder = new AlertDialog.Builder(listActivity);
		builder.setMessage(listActivity.getString(R.string.need_subscribe_use_backup_msg));
		// Prompt for non-subscribers; both buttons start a BackupTask with false, and the positive
		// one also opens MAuthPaymentActivity.
		builder.setPositiveButton(listActivity.getString(R.string.subscribe), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new BackupTask(BackupTask.BackupType.LIST, fragment, false, secureInfos, hashedPassword).execute();
				Message msg = fragment.obtainMessage(20, secureInfos.toString());
				fragment.sendMessage(msg);
				Intent intent = new Intent(listActivity, MAuthPaymentActivity.class);
				listActivity.startActivity(intent);
			}
		});
		builder.setNegativeButton(listActivity.getString(R.string.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new BackupTask(BackupTask.BackupType.LIST, fragment, false, secureInfos, hashedPassword).execute();
				Message msg = fragment.obtainMessage(20, secureInfos.toString());
				fragment.sendMessage(msg);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setIcon(listActivity.getResources().getDrawable(R.drawable.cloud));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled());
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	@Override
	protected Boolean doInBackground(String... args) {
		Log.v(TAG, "AddDataTask-doInBackground()");
		try {
			// hashedPassword here may be the session one-time password that onPreExecute put in
			// place of the constructor's value.
			JSONArray infoData = PreferenceCrypto.decryptPreferenceInfo(listActivity, hashedPassword);
			boolean modified = false;
			for (int i = 0; i < infoData.length(); i++) {
				// The first entry whose url matches ignoring case is replaced in place, so
				// "Example.com" is overwritten by "example.com"; an entry without "url" reads as
				// "" through optString.
				if (infoData.getJSONObject(i).optString("url").equalsIgnoreCase(entry.getString("url"))) {
					infoData.put(i, entry);
					modified = true;
					break;
				}
			}
			if (!modified)
				infoData.put(entry);

			boolean isSubscribe = preferences.getBoolean("subscribe", false);
			boolean isSetBackup = preferences.contains("backupStore");
			// request a backup on every 5th entry, or whenever a subscriber has a backup store set
			if (infoData.length() % 5 == 0 || (isSubscribe && isSetBackup)){
				// The list is not encrypted back here; each path in onPostExecute passes
				// secureInfos on to a BackupTask or to another activity.
				secureInfos = infoData;
			}else{
				PreferenceCrypto.encryptPreferenceInfo(listActivity, infoData, hashedPassword);
				// The new list goes to the ListHandler as message 20, with the list as a JSON
				// string.
				Message msg = fragment.obtainMessage(20, infoData.toString());
				fragment.sendMessage(msg);
			}
		} catch (FingerprintException e) {
			e.printStackTrace();
			errorMessage = listActivity.getString(R.string.add_fingerprint_warning_msg);
			// A FingerprintException turns fingerprint use off in preferences before the error is
			// shown.
			editor.putBoolean("useFingerPrint", false).apply();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
			return false;
		} catch (AuthTimeoutException e) {
			// Returns true with secureInfos still null, so onPostExecute does nothing; the save is
			// retried from this listener, which the handler gets as message 22.
			AuthenticationListener callback = new AuthenticationListener() {
				@Override
				public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
					// A finger not recognised is not fatal: the prompt stays for another try.
					if (!fatal) {
						MAuthUtil.centerToast(listActivity, R.string.fingerprint_authorize_fail);
						return;
					}
					// A fatal failure closes the handler's dialog and the whole list activity.
					fragment.getDialog().dismiss();
					MAuthUtil.centerToast(listActivity, R.string.fingerprint_authorize_fail);
					listActivity.finish();
				}

				@Override
				public void onSuccess(int moduleTag) {
					// The stored encrypted PIN is decrypted and used for a new task through the
					// two-argument constructor. That task reads the form fields again in its own
					// onPreExecute; the PIN is passed on even when it comes back empty.
					fragment.getDialog().dismiss();
					String encryptedDerivedPin = preferences.getString("encryptedFingerPrintDerivedPin", "");
					if (!TextUtils.isEmpty(encryptedDerivedPin)) {
						String pin = RsaCrypto.rsaDecryptForFingerPrintPin(encryptedDerivedPin);
						if (!TextUtils.isEmpty(pin))
							SessionManager.setOnetimePassword(pin);
						new AddDataTask(fragment, pin).execute();
					} else {
						MAuthUtil.centerToast(listActivity, "[AddInfoTask]can not found fingerprint encrypted pin");
						listActivity.finish();
					}
				}
			};
			Message msg = fragment.obtainMessage(22, callback);
			fragment.sendMessage(msg);
			return true;
		} catch (ServerException e) {
			e.printStackTrace();
			errorMessage = MAuthUtil.checkError(e, listActivity, fragment);
			// checkError may return null, in which case a generic relogin message is used.
			if (errorMessage == null)
				errorMessage = listActivity.getString(R.string.disconnect_relogin);
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean asyncResult) {
		Log.v(TAG, "AddDataTask-onPostExecute()");
		super.onPostExecute(asyncResult);
		if (asyncResult){
			// A successful run with no pending backup list needs no further work here.
			if(secureInfos != null){
				boolean isSubscribe = preferences.getBoolean("subscribe", false);
				if (isSubscribe) {
					String backupStore = preferences.getString("backupStore", "");
					// The store name is matched ignoring case; an empty or unknown store leads to
					// the backup setup dialog.
					if(backupStore.equalsIgnoreCase("MAuth_DropBox")){
						dropBoxBackupRequest();
					} else if(backupStore.equalsIgnoreCase("MAuth_GoogleDrive")){
						googleDriveBackupRequest();
					} else {
						showRequestBackupDialog();
					}
				}else {
					showBackupSubRequestDialog();
				}
			}
		}else{
			// Any failure from doInBackground shows its message and closes the list activity.
			MAuthUtil.centerToast(listActivity, errorMessage);
			listActivity.finish();
		}
	}

	@Override
	protected void onPreExecute() {
		Log.v(TAG, "AddDataTask-onPreExecute()");
		super.onPreExecute();
		try {
			// A session one-time password, when present, replaces the hash passed to the
			// constructor.
			if (SessionManager.getOnetimePassword() != null)
				hashedPassword = SessionManager.getOnetimePassword();
			EditText site = (EditText) listActivity.findViewById(R.id.behavior_edit_site);
			EditText id = (EditText) listActivity.findViewById(R.id.behavior_edit_id);
			EditText password = (EditText) listActivity.findViewById(R.id.behavior_edit_password);
			JSONObject data = new JSONObject();
			String alias = ((EditText)listActivity.findViewById(R.id.behavior_edit_alias)).getText().toString();
			// The alias is stored only when non-empty; "created" holds the current time in
			// milliseconds.
			if(!TextUtils.isEmpty(alias))
				data.put("alias", alias);
			data.put("created", System.currentTimeMillis());

			String fullSite = site.getText().toString();
			String userId = id.getText().toString();
			String userPwd = password.getText().toString();
			if(validateInput) {
				EditText invalid = null;
				String message = null;
				// Fields are checked in the order site, id, password, and the last empty one wins:
				// with site and password both empty, the password message is shown and that field
				// gets focus.
				if (TextUtils.isEmpty(fullSite)) {
					invalid = site;
					message = listActivity.getString(R.string.input_site_address);
				}
				if (TextUtils.isEmpty(userId)) {
					invalid = id;
					message = listActivity.getString(R.string.input_id);
				}
				if (TextUtils.isEmpty(userPwd)) {
					invalid = password;
					message = listActivity.getString(R.string.input_password);
				}
				if (invalid != null && message != null) {
					MAuthUtil.centerToast(listActivity, message);
					invalid.requestFocus();
					// Cancelling here means onPostExecute is not called for this task.
					cancel(true);
				}else{
					// when to run add mode from list, dismiss bottom sheet
					listActivity.hideBottomSheet();
				}
			}
			// The entry is built from the field values even when validation is off or has just
			// cancelled the task.
			data.put("url", fullSite);
			data.put("id", userId);
			data.put("password", userPwd);
			entry = data;
		} catch (Exception e) {
			e.printStackTrace();
			MAuthUtil.centerToast(listActivity, "AddDataTask Error:" + e.getMessage());
			listActivity.finish();
		}
	}
}
