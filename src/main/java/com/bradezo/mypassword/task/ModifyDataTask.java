/*
 * Saves an edited entry from the list screen's edit fields into the locally encrypted entry list,
 * replacing the matching entry or appending it. onPreExecute resolves the pin, builds modifyInfo
 * from the fields (checking id and password when asked) and shows a progress dialog.
 * updateDataInBackground decrypts the list with that pin, swaps in or appends the entry,
 * re-encrypts the list and sends its JSON to the host as message 20. When an AuthTimeoutException
 * is caught, it instead hands the host, as message 24, a fingerprint callback that restores the
 * pin and runs a new task. handleResult closes the progress dialog and reports errors.
 */
package com.bradezo.mypassword.task;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthListActivity;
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

public class ModifyDataTask extends AsyncTask {
	private static final String TAG = ModifyDataTask.class.getSimpleName();

	private ProgressDialog progressDialog = null;
	private MAuthListActivity activity = null;
	private JSONObject modifyInfo = null;
	/**
	 * Hint of the site field; when it equals the issuer string, every step switches to certificate
	 * handling.
	 */
	private String siteHint = null;
	/**
	 * Key for the stored list; the session one-time password replaces it in onPreExecute when
	 * present.
	 */
	private String pin = null;
	private String errorMessage = null;
	/**
	 * True only for the constructor without a pin, and then id and password must be non-empty.
	 */
	private boolean validateInput = false;
	private ListHandler host = null;
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor prefsEditor = null;

	// 입력값을 검사하는 경우
	public ModifyDataTask(ListHandler host) {
		Log.v(TAG, "ModifyDataTask()");
		this.host = host;
		this.activity = (MAuthListActivity) this.host.getActivity();
		validateInput = true;
		progressDialog = new ProgressDialog(activity);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		prefsEditor = prefs.edit();
	}

	// 핀이 인자로 넘어오는 경우
	public ModifyDataTask(ListHandler host, String pin) {
		Log.v(TAG, "ModifyDataTask()");
		this.host = host;
		this.activity = (MAuthListActivity) this.host.getActivity();
		this.pin = pin;
		progressDialog = new ProgressDialog(activity);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		prefsEditor = prefs.edit();
	}

	protected Boolean updateDataInBackground(String... params) {
		Log.v(TAG, "ModifyDataTask-doInBackground()");

		try {
			// 먼저 preference에서 가져온 뒤
			JSONArray decryptedArray = PreferenceCrypto.decryptPreferenceInfo(activity, pin);
			boolean result = false;

			for (int i = 0; i < decryptedArray.length(); i++) {
				JSONObject preferenceData = decryptedArray.getJSONObject(i);
				// Certificate entries match by id and must have issuer; other entries match by url
				// and must lack issuer, so a certificate entry and a site entry never replace each
				// other.
				if (siteHint.equalsIgnoreCase(activity.getString(R.string.issuer))) {
					// 인증서용
					String preferenceIssuer = preferenceData.getString("id");
					String targetIssuer = modifyInfo.getString("id");
					if (preferenceIssuer.equalsIgnoreCase(targetIssuer) && preferenceData.has("issuer")) {
						// modifyInfo has no url in certificate mode, so the stored url is carried
						// over before the replacement.
						modifyInfo.put("url", preferenceData.opt("url"));
						// Only the first match is replaced, in place.
						decryptedArray.put(i, modifyInfo);
						result = true;
						break;
					}
				} else {
					// 일반 ID용
					String preferenceUrl = preferenceData.optString("url");
					String targetUrl = modifyInfo.getString("url");
					if (preferenceUrl.equalsIgnoreCase(targetUrl) && !preferenceData.has("issuer")) {
						decryptedArray.put(i, modifyInfo);
						result = true;
						break;
					}
				}
			}

			// 추가정보가 일치하는 것이 없으면 배열에 넣는다.
			if (result == false) {
				// In certificate mode an appended entry has issuer but no url.
				decryptedArray.put(modifyInfo);
			}

			// JSONArray를 암호화하여 preference에 저장한다.
			PreferenceCrypto.encryptPreferenceInfo(activity, decryptedArray, pin);

			// 화면에 보여주기 위해 핸들러 전송
			Message message = host.obtainMessage(20, decryptedArray.toString());
			host.sendMessage(message);

		} catch (FingerprintException e) {
			e.printStackTrace();
			errorMessage = activity.getString(R.string.add_fingerprint_warning_msg);
			prefsEditor.putBoolean("useFingerPrint", false).apply();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
			return false;
		} catch (AuthTimeoutException e) {
			// The timeout path falls through to return true with errorMessage null, so
			// handleResult only closes the progress dialog; the retry comes from this callback
			// through message 24.
			AuthenticationListener callback = new AuthenticationListener() {
				@Override
				public void onSuccess(int moduleTag) {
					// 팝업창을 닫는다.
					host.getDialog().dismiss();
					// 지문인식 성공하면 저장해 둔 핀을 가져온다.
					String encryptedPin = prefs.getString("encryptedFingerPrintDerivedPin", "");
					// With no stored fingerprint pin there is nothing to retry with, so the screen
					// closes.
					if (!TextUtils.isEmpty(encryptedPin)) {
						// 지문인식 성공 후 입력할 핀번호를 임시로 저장하는 부분
						String pinForFingerprint = RsaCrypto.rsaDecryptForFingerPrintPin(encryptedPin);
						if (!TextUtils.isEmpty(pinForFingerprint)) {
							SessionManager.setOnetimePassword(pinForFingerprint);
						}

						// 복호화한 핀으로 수정을 다시 시도한다.
						new ModifyDataTask(host, pinForFingerprint).execute(new String[0]);
					} else {
						MAuthUtil.centerToast(activity, "[ModifyInfoTask]can not found fingerprint encrypted pin");
						activity.finish();
					}
				}

				@Override
				public void onFailure(AuthenticationFailureReason error,
									  boolean fatal, CharSequence errorMsg,
									  int moduleTag, int errorCode) {
					// A finger not recognised is not fatal: the prompt stays for another try.
					if (!fatal) {
						MAuthUtil.centerToast(activity, R.string.fingerprint_authorize_fail);
						return;
					}
					host.getDialog().dismiss();
					MAuthUtil.centerToast(activity, R.string.fingerprint_authorize_fail);
					activity.finish();
				}
			};
			Message message = this.host.obtainMessage(24, callback);
			this.host.sendMessage(message);
		} catch (ServerException e) {
			e.printStackTrace();
			errorMessage = MAuthUtil.checkError(e, activity, host);
			if (errorMessage == null) {
				errorMessage = activity.getString(R.string.disconnect_relogin);
			}
			return false;
		}

		return true;
	}

	protected void handleResult(Boolean result) {
		Log.v(TAG, "ModifyDataTask-onPostExecute()");
		super.onPostExecute(result);
		progressDialog.dismiss();

		// A false result with no message leaves the screen open.
		if (!result && errorMessage != null) {
			Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			activity.finish();
		}

	}

	@Override
	protected void onPreExecute() {
		Log.v(TAG, "ModifyDataTask-onPreExecute()");
		super.onPreExecute();
		try {
			// The session's onetime password (SessionManager) overrides the constructor pin, including the input-checking one,
			// which has no pin of its own.
			if (SessionManager.getOnetimePassword() != null) {
				pin = SessionManager.getOnetimePassword();
			}

			EditText urlEditText = (EditText) activity.findViewById(R.id.behavior_edit_site);
			EditText idEditText = (EditText) activity.findViewById(R.id.behavior_edit_id);
			EditText aliasEditText = (EditText) activity.findViewById(R.id.behavior_edit_alias);
			EditText passwordEditText = (EditText) activity.findViewById(R.id.behavior_edit_password);

			TextInputLayout siteLayout = (TextInputLayout) activity.findViewById(R.id.behavior_site_layout);
			this.siteHint = (String) siteLayout.getHint();

			modifyInfo = new JSONObject();
			if (this.siteHint.equalsIgnoreCase(activity.getString(R.string.issuer))) {
				modifyInfo.put("issuer", urlEditText.getText().toString());
			} else {
				modifyInfo.put("url", urlEditText.getText().toString());
			}

			// 입력값 검사가 필요한 경우 id, password가 비어 있으면 중단한다.
			if (this.validateInput == true) {
				if (TextUtils.isEmpty(idEditText.getText().toString())) {
					MAuthUtil.centerToast(activity, R.string.input_id);
					idEditText.requestFocus();
					// Cancelling here skips doInBackground and onPostExecute; the progress dialog
					// has not been shown yet, so nothing needs dismissing.
					this.cancel(true);
					return;
				}
				modifyInfo.put("id", idEditText.getText().toString());

				String password = passwordEditText.getText().toString();
				if (TextUtils.isEmpty(password)) {
					MAuthUtil.centerToast(activity, R.string.input_password);
					passwordEditText.requestFocus();
					this.cancel(true);
					return;
				}
				modifyInfo.put("password", password);
				// The bottom sheet is hidden only after both checks pass.
				activity.hideBottomSheet();
			} else {
				modifyInfo.put("id", idEditText.getText().toString());
				modifyInfo.put("password", passwordEditText.getText().toString());
			}

			modifyInfo.put("alias", aliasEditText.getText().toString());
			// created is reset to the time of the edit.
			modifyInfo.put("created", System.currentTimeMillis());

			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(activity.getString(R.string.modifying));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, "ModifyDataTask Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return updateDataInBackground((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((Boolean) result);
	}
}
