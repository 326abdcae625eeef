/*
 * Adds one new login entry, typed into a login popup for the site or certificate named by a QR
 * response, to the locally encrypted entry list, and sends its id and password, encrypted, to the
 * server. onPreExecute builds addData from the popup fields and qrInfo. addDataInBackground
 * enforces the free-tier limit, appends and sorts the list, encrypts the credentials with a fresh
 * AES key wrapped by the RSA key from qrInfo, and uploads them with the stored QRCode.
 * handleResult then picks the follow-up from secureInfos, limitReached and errorMessage, which the
 * background step sets.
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
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.RSAKey;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthAuthorizeActivity;
import com.bradezo.mypassword.activity.MAuthBackupSettingActivity;
import com.bradezo.mypassword.activity.MAuthMainActivity;
import com.bradezo.mypassword.activity.MAuthPaymentActivity;
import com.bradezo.mypassword.common.ApiClient;
import com.bradezo.mypassword.common.ApiResponse;
import com.bradezo.mypassword.common.crypto.AesHelper;
import com.bradezo.mypassword.common.crypto.RsaCrypto;
import com.bradezo.mypassword.common.exception.AuthTimeoutException;
import com.bradezo.mypassword.common.exception.FingerprintException;
import com.bradezo.mypassword.common.exception.ServerException;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.PreferenceCrypto;
import com.bradezo.mypassword.handler.MainHandler;

import java.text.ParseException;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginWithAddDataTask extends AsyncTask {
	private static final String TAG = LoginWithAddDataTask.class.getSimpleName();

	/**
	 * Popup that holds the entry fields; its content view is also the context for error toasts.
	 */
	private PopupWindow loginPopup = null;
	/**
	 * Built on the UI thread in onPreExecute and read in the background; holds url, created, id
	 * and password, plus issuer for certificate logins.
	 */
	private JSONObject addData = null;
	/**
	 * QR response that supplies hostname, issuer, subject and extensionPublicKey.
	 */
	private ApiResponse qrInfo = null;
	/**
	 * Key used to decrypt and re-encrypt the stored list, and passed on to every backup task and
	 * to the authorization and backup-settings screens.
	 */
	private String hashedPassword = null;
	/**
	 * Sorted list including the new entry, set only when a backup should follow; null tells
	 * handleResult just to refresh the main screen.
	 */
	private JSONArray secureInfos = null;
	private String errorMessage = null;
	/**
	 * Set when a non-subscriber already has ten or more entries, so handleResult shows the
	 * subscription dialog instead of an error toast.
	 */
	private boolean limitReached = false;

	private MainHandler host = null;
	private MAuthMainActivity activity = null;

	public LoginWithAddDataTask(MainHandler host, PopupWindow loginPopup, ApiResponse response, String hashedPassword) {
		Log.v(TAG, "LoginWithAddDataTask()");
		this.host = host;
		// The host's activity must be an MAuthMainActivity, or this cast throws
		// ClassCastException.
		this.activity = (MAuthMainActivity) this.host.getActivity();

		this.loginPopup = loginPopup;
		this.qrInfo = response;
		this.hashedPassword = hashedPassword;
	}

	/**
	 * Backs up secureInfos to Google Drive if an access token is stored; otherwise it opens the
	 * authorization screen for request code 36, passing the list, the store name and
	 * hashedPassword.
	 */
	private void requestGoogleDriveBackup() {
		Log.v(TAG, "LoginWithAddDataTask-googleDriveBackupRequest()");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = preferences.edit();

		if (TextUtils.isEmpty(preferences.getString("MAuth_Google_Drive_AccessToken", ""))) {
			// 구글드라이브 인증 화면 열기
			Intent intent = new Intent(activity, MAuthAuthorizeActivity.class);
			intent.putExtra("secureInfos", secureInfos.toString());
			intent.putExtra("backupStore", "MAuth_GoogleDrive");
			intent.putExtra("hashedPassword", hashedPassword);
			activity.startActivityForResult(intent, 36);
		} else {
			// Writes the store name under backupStore, the key handleResult reads to choose this
			// path.
			editor.putString("backupStore", "MAuth_GoogleDrive").apply();
			// 백업을 수행한다. 백업 성공여부로 처리하지 않는다.
			new BackupTask(BackupTask.BackupType.MAIN, this.host, true, secureInfos, hashedPassword).execute();
			// Message 16 is sent as soon as the backup task starts, without waiting for it to
			// finish.
			Message message = this.host.obtainMessage(16);
			this.host.sendMessage(message);
		}
	}

	/**
	 * Same flow as requestGoogleDriveBackup, but with the Dropbox token and store name.
	 */
	private void requestDropBoxBackup() {
		Log.v(TAG, "LoginWithAddDataTask-dropBoxBackupRequest()");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = preferences.edit();

		if (TextUtils.isEmpty(preferences.getString("MAuth_Dropbox_AccessToken", ""))) {
			// 드롭박스 인증화면 열기
			Intent intent = new Intent(activity, MAuthAuthorizeActivity.class);
			intent.putExtra("secureInfos", secureInfos.toString());
			intent.putExtra("backupStore", "MAuth_DropBox");
			intent.putExtra("hashedPassword", hashedPassword);
			activity.startActivityForResult(intent, 36);
		} else {
			editor.putString("backupStore", "MAuth_DropBox").apply();
			// 백업을 수행한다. 백업 성공여부로 처리하지 않는다.
			new BackupTask(BackupTask.BackupType.MAIN, this.host, true, secureInfos, hashedPassword).execute();
			Message message = this.host.obtainMessage(16);
			this.host.sendMessage(message);
		}
	}

	/**
	 * Shown to subscribers with no backup store set; both buttons start a main backup, and the
	 * positive one also opens backup settings with the list and hashedPassword.
	 */
	private void showRequestBackupDialog() {
		Log.v(TAG, "LoginWithAddDataTask-showRequestBackupDialog()");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.backup_info_msg));
		builder.setPositiveButton(activity.getString(R.string.set_backup),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 백업을 수행한다. 백업 성공여부로 처리하지 않는다.
						new BackupTask(BackupTask.BackupType.MAIN, LoginWithAddDataTask.this.host, false, secureInfos, hashedPassword).execute();
						Intent intent = new Intent(LoginWithAddDataTask.this.activity, MAuthBackupSettingActivity.class);
						intent.putExtra("secureInfos", secureInfos.toString());
						intent.putExtra("hashedPassword", hashedPassword);
						LoginWithAddDataTask.this.activity.startActivity(intent);
					}
				});
		builder.setNegativeButton(activity.getString(R.string.close),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
						// 백업을 수행한다. 백업 성공여부로 처리하지 않는다.
						new BackupTask(BackupTask.BackupType.MAIN, LoginWithAddDataTask.this.host, false, secureInfos, hashedPassword).execute();
					}
				});
		AlertDialog ad = builder.create();
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog,
								 int keyCode, KeyEvent event) {
				// Swallows the release of the back key, so with setCanceledOnTouchOutside(false)
				// the dialog closes only through its buttons.
				return keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled();
			}
		});
		ad.setIcon(activity.getResources().getDrawable(
				R.drawable.cloud));
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}

	/**
	 * Shown to non-subscribers when a backup point is reached; either button still starts a main
	 * backup and sends message 16, and the positive one also opens the payment screen.
	 */
	private void showBackupSubRequestDialog() {
		Log.v(TAG, "LoginWithAddDataTask-showBackupSubRequestDialog()");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.need_subscribe_use_backup_msg));
		builder.setPositiveButton(activity.getString(R.string.subscribe),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
						// 백업을 수행한다. 백업 성공여부로 처리하지 않는다.
						new BackupTask(BackupTask.BackupType.MAIN, LoginWithAddDataTask.this.host, false, secureInfos, hashedPassword).execute();
						Message message = LoginWithAddDataTask.this.host.obtainMessage(16);
						LoginWithAddDataTask.this.host.sendMessage(message);
						// 결제 화면 열기
						Intent intent = new Intent(LoginWithAddDataTask.this.activity, MAuthPaymentActivity.class);
						LoginWithAddDataTask.this.activity.startActivity(intent);
					}
				});
		builder.setNegativeButton(activity.getString(R.string.close),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 백업을 수행한다. 백업 성공여부로 처리하지 않는다.
						new BackupTask(BackupTask.BackupType.MAIN, LoginWithAddDataTask.this.host, false, secureInfos, hashedPassword).execute();
						Message message = LoginWithAddDataTask.this.host.obtainMessage(16);
						LoginWithAddDataTask.this.host.sendMessage(message);
					}
				});
		AlertDialog ad = builder.create();
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
			}
		});
		ad.setIcon(activity.getResources().getDrawable(R.drawable.ic_payment));
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}

	/**
	 * Shown when the entry limit blocked the add; no backup runs here because nothing was added.
	 */
	private void showSubRequestDialog() {
		Log.v(TAG, "LoginWithAddDataTask-showSubRequestDialog()");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.need_subscribe_add_password_msg));
		builder.setPositiveButton(activity.getString(R.string.subscribe),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
						// 결제 화면 열기
						Intent intent = new Intent(LoginWithAddDataTask.this.activity, MAuthPaymentActivity.class);
						LoginWithAddDataTask.this.activity.startActivity(intent);
					}
				});
		builder.setNegativeButton(activity.getString(R.string.close),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog ad = builder.create();
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
			}
		});
		ad.setIcon(activity.getResources().getDrawable(R.drawable.ic_payment));
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}

	/**
	 * Returns false only when the limit is hit or an exception is caught; a rejected server
	 * response still returns true after messaging the host.
	 */
	protected Boolean addDataInBackground(String... params) {
		Log.v(TAG, "LoginWithAddDataTask-doInBackground()");
		try {
			// 먼저 preference에서 가져온 뒤
			JSONArray decryptInfoArray = PreferenceCrypto.decryptPreferenceInfo(activity, hashedPassword);

			// 목록제한이 있는지 확인한다. 제한이 걸리면 서버에 추가하지 않는다. 결제해야 함.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = prefs.edit();
			boolean isSubscribe = prefs.getBoolean("subscribe", false);
			// With 9 stored entries a non-subscriber may add a tenth; with 10 or more the add
			// stops before anything is sent or the QR code is consumed.
			if(isSubscribe == false && decryptInfoArray.length() > 9) {
				limitReached = true;
				return false;
			}

			// 새로운 정보를 추가한다.
			decryptInfoArray.put(addData);

			// 생성 시각 기준으로 정렬한다.
			JSONArray sortedInfoArray = MAuthUtil.sortArrayCreated(activity, decryptInfoArray.toString());

			// 추가정보를 암호화하여 서버로 전송
			String publicKeyString = Base64.encodeToString(RSAKey.parse(qrInfo.getData("extensionPublicKey")).toRSAPublicKey().getEncoded(), Base64.DEFAULT);
			String issuer = qrInfo.getData("issuer");
			String certSubject = qrInfo.getData("subject");
			JSONObject encryptInfo = new JSONObject();

			// 인증서로 로그인 하는 경우 id는 인증서의 subject
			if(!TextUtils.isEmpty(issuer) && !TextUtils.isEmpty(certSubject)) {
				// For a certificate login the id is the certificate subject, the same value
				// onPreExecute put into addData.
				encryptInfo.put("id", certSubject);
			} else {
				encryptInfo.put("id", addData.getString("id"));
			}

			encryptInfo.put("password", addData.getString("password"));
			// A fresh IV and AES key are made on each call; the AES key is RSA-encrypted with the
			// JWK public key from qrInfo, which is converted to its encoded bytes in Base64.
			byte[] iv = AesHelper.generateAESIv();
			SecretKey aesKey = AesHelper.generateAESKey();
			String encData = AesHelper.aesEncrypt(encryptInfo.toString(), iv, aesKey);
			String encKey = RsaCrypto.rsaEncrypt(aesKey.getEncoded(), publicKeyString);
			// Sent as the AES ciphertext and the wrapped key joined by a single comma.
			String encSend = encData + ',' + encKey;

			String qrCode = prefs.getString("QRCode", "");
			// 위에서 qrcode를 추출했기 때문에 먼저 지운다.
			editor.remove("QRCode").apply();
			// QRCode has already been removed from preferences, so it is used once whether putData
			// succeeds, fails or throws.
			ApiResponse qrResponse = ApiClient.getInstance().putData(qrCode, encSend);
			// Only a response code of "0" counts as success.
			if (qrResponse.getData("code").equalsIgnoreCase("0")) {
				// 5건마다, 또는 구독 중이고 백업 스토어가 설정되어 있으면 onPostExecute에서 백업을 처리한다.
				if(sortedInfoArray.length() % 5 == 0 || (isSubscribe && prefs.contains("backupStore"))) {
					// Example: the tenth entry gives 10 % 5 == 0 and takes this branch, while a
					// non-subscriber's ninth gives 4 and is saved below. This branch hands the
					// list to handleResult through secureInfos instead of writing it to
					// preferences here.
					editor.putInt("count", sortedInfoArray.length()).apply();
					secureInfos = sortedInfoArray;
					return true;
				}

				// 암호화하여 preference에 저장한다.
				PreferenceCrypto.encryptPreferenceInfo(activity, sortedInfoArray, hashedPassword);
				// count tracks the length of the stored list.
				editor.putInt("count", sortedInfoArray.length()).apply();
				Message message = this.host.obtainMessage(16);
				this.host.sendMessage(message);
			} else {
				// On any other code, the response goes to the host as message 17 and nothing is
				// saved locally; secureInfos stays null.
				Message message = this.host.obtainMessage(17, qrResponse);
				this.host.sendMessage(message);
			}

		} catch (FingerprintException e) {
			// A fingerprint failure turns off useFingerPrint, so later runs stop relying on it.
			e.printStackTrace();
			errorMessage = activity.getString(R.string.add_fingerprint_warning_msg);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			prefs.edit().putBoolean("useFingerPrint", false).apply();
			return false;
		} catch (AuthTimeoutException e) {
			e.printStackTrace();
			errorMessage = activity.getString(R.string.timeout_authorize);
			return false;
		} catch (ParseException | JOSEException | JSONException e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
			return false;
		} catch (ServerException e) {
			e.printStackTrace();
			// checkError may return null; the relogin message is the fallback text.
			errorMessage = MAuthUtil.checkError(e, activity, host);
			if (errorMessage == null) {
				errorMessage = activity.getString(R.string.disconnect_relogin);
			}
			return false;
		}

		return true;
	}

	protected void handleResult(Boolean result) {
		Log.v(TAG, "LoginWithAddDataTask-onPostExecute()");
		super.onPostExecute(result);

		if (result) {
			// secureInfos가 null 이면 백업을 수행하지 않는다.
			if(this.secureInfos == null) {
				// 메인화면 갱신
				activity.mainActivityOnResume();
			} else {
				// Subscribers back up to their stored choice or are asked to set one;
				// non-subscribers get the subscription prompt, which still starts the backup.
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
				if (preferences.getBoolean("subscribe", false)) {
					String backupStore = preferences.getString("backupStore", "");
					if (backupStore.equalsIgnoreCase("MAuth_DropBox")) {
						requestDropBoxBackup();
					} else if (backupStore.equalsIgnoreCase("MAuth_GoogleDrive")) {
						requestGoogleDriveBackup();
					} else {
						// 백업 스토어가 없으면 백업 설정을 권하는 대화상자를 띄운다.
						showRequestBackupDialog();
						// Message 16 is sent as soon as the dialog is shown, not when a button is
						// pressed.
						Message message = this.host.obtainMessage(16);
						this.host.sendMessage(message);
					}
				} else {
					showBackupSubRequestDialog();
				}
			}
		} else {

			if (limitReached == true) {
				showSubRequestDialog();
			} else {
				// errorMessage comes from the catch blocks in addDataInBackground.
				MAuthUtil.centerToast(loginPopup.getContentView().getContext(), errorMessage);
			}

			activity.refreshBarCodeView();

		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Delegates to the typed method; the params are only passed through and are not read
		// there.
		return addDataInBackground((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((Boolean) result);
	}

	@Override
	protected void onPreExecute() {
		Log.v(TAG, "LoginWithAddDataTask-onPreExecute()");
		super.onPreExecute();

		try {
			// This runs on the UI thread, so the popup fields are read here rather than in the
			// background.
			View contentView = loginPopup.getContentView();
			addData = new JSONObject();
			addData.put("url", qrInfo.getData("hostname"));
			// created records the current time in milliseconds.
			addData.put("created", System.currentTimeMillis());

			String issuer = this.qrInfo.getData("issuer");
			String certSubject = this.qrInfo.getData("subject");
			// 인증서 정보가 있는지 확인한다.
			if(!TextUtils.isEmpty(issuer) && !TextUtils.isEmpty(certSubject)) {
				// Certificate login: the id is the subject and issuer is stored; ModifyDataTask
				// uses the presence of issuer to tell such entries apart.
				EditText passwordEditText = (EditText) contentView.findViewById(R.id.input_cert_password);
				addData.put("id", certSubject);
				addData.put("password", passwordEditText.getText().toString());
				addData.put("issuer", issuer);
			} else {
				EditText idEditText = (EditText) contentView.findViewById(R.id.input_site_id);
				EditText passwordEditText = (EditText) contentView.findViewById(R.id.input_site_password);
				addData.put("id", idEditText.getText().toString());
				addData.put("password", passwordEditText.getText().toString());
			}
		} catch (Exception e) {
			// On any failure the message is toasted and the activity is finished.
			e.printStackTrace();
			MAuthUtil.centerToast(loginPopup.getContentView().getContext(), e.getMessage());
			activity.finish();
		}
	}
}
