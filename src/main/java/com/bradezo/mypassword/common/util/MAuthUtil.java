/*
 * Static helpers shared across the app's screens: number-to-currency text, date strings and
 * parsing in fixed patterns, centered toasts, fingerprint prompt dialogs, server error handling,
 * sorting of site lists, lock-type checks and version comparison. Several methods share state
 * through the default SharedPreferences ("useFingerPrint", "mauth_unlock_key", "order",
 * "favorite", "MAuth_Phone") and through the FingerprintModule singleton's cached crypto object.
 * When the fingerprint key is invalidated, showFingerPrintDialog falls back to
 * showAddFingerPrintWarningDialog. Confirming that dialog clears "useFingerPrint", which changes
 * what isFingerPrintAuth, isPinAuth and isPatternAuth later report.
 */
package com.bradezo.mypassword.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.common.ApiClient;
import com.bradezo.mypassword.common.ApiResponse;
import com.bradezo.mypassword.common.crypto.FingerprintModule;
import com.bradezo.mypassword.common.exception.ServerException;
import com.bradezo.mypassword.common.crypto.RsaCrypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MAuthUtil {
	private static String TAG = MAuthUtil.class.getCanonicalName();
	public MAuthUtil() {
	}
	
	/**
	 * Strips the grouping commas, then parses as a double, so "1,234,500" becomes 1234500.0. Text
	 * that is still not numeric after stripping throws NumberFormatException, and null throws
	 * NullPointerException.
	 */
	public static double currentyTyepToInt(String cur){
		return Double.parseDouble(currentTypeToString(cur));
	}
	
	public static String currentTypeToString(String cur){
		// Removes every comma and nothing else, so a currency symbol or space left in the text
		// makes the later parse fail.
		return cur.replace(",", "");
	}
	
	/**
	 * Empty input and unparseable input both give an empty string; null input throws at length()
	 * before the try block is reached.
	 */
	public static String toCurrencyType(String val){
		if(val.length() == 0)
			return "";
		
		try{
			return toCurrencyType(Double.parseDouble(val));
		}catch(NumberFormatException e){
			e.printStackTrace();
			return "";
		}
	}
	
	public static String toCurrencyType(double val){
		// The pattern groups by thousands and has no fraction digits, so fractions are rounded
		// with DecimalFormat's default HALF_EVEN mode: 1234567.5 becomes "1,234,568" in a locale
		// whose grouping separator is a comma.
		DecimalFormat  currency = new DecimalFormat("###,###,###,###");
		
		return currency.format(val);
	}
	
	/*
	 * 기본 포멧(yyyy-MM-dd)으로 현재 날짜 표시
	 */
	public static final String getCurrentDate(String format){
		
		// A null format falls back to yyyy-MM-dd. Pinning the zone to Asia/Seoul makes the date
		// follow that zone whatever the device zone is.
		if(format==null)
		{
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			fmt.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
			return fmt.format(new Date());
		}
		else
		{
			SimpleDateFormat fmt = new SimpleDateFormat(format);
			fmt.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
			return fmt.format(new Date());
		}
	}
	
	/*
	 * 현재 달력상의 첫번째 날짜를 리턴 
	 */
	public static final String getFirstDateOfMonth(String format){
		// Uses the device's default zone, unlike getCurrentDate, and keeps the current time of
		// day; only the day-of-month is set to 1 before formatting.
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.DAY_OF_MONTH, 1);
		Date date = new Date(cal.getTimeInMillis());
		
		if(format==null)
		{
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			return fmt.format(date);
		}
		else
		{
			SimpleDateFormat fmt = new SimpleDateFormat(format);
			return fmt.format(date);
		}
	}
	
	/*
	 * 어제날짜 리턴
	 */
	public static final String getYesterDay(String format)
	{
		Calendar cal = Calendar.getInstance();
		// Calendar.add rolls across month and year boundaries, so on the first of a month this
		// yields the last day of the previous month.
		cal.add(Calendar.DATE, -1);
		
		if(format==null)
		{
			return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
		}
		else
		{
			return new SimpleDateFormat(format).format(cal.getTime());
		}
	}
	
	/*
	 * 내일날짜 리턴
	 */
	public static final String getTommrrow(String format)
	{
		Calendar cal = Calendar.getInstance();
		// Rolls forward the same way, so the last day of a month yields the first of the next
		// month.
		cal.add(Calendar.DATE, 1);
		
		if(format==null)
		{
			return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
		}
		else
		{
			return new SimpleDateFormat(format).format(cal.getTime());
		}
	}
	
	public static void centerToast(Context mContext, int val){
		// Resolves the string resource id first, then shows it as a long toast in the center of
		// the screen.
		Toast toastView = Toast.makeText(mContext, mContext.getString(val), Toast.LENGTH_LONG);
		toastView.setGravity(Gravity.CENTER, 0, 0);
		toastView.show();
	}
	
	public static void centerToast(Context mContext, String val){
		Toast toastView = Toast.makeText(mContext, val, Toast.LENGTH_LONG);
		toastView.setGravity(Gravity.CENTER, 0, 0);
		toastView.show();
	}
	
	public static void centerToastShort(Context mContext, String val){
		// Same as centerToast(Context, String), but with LENGTH_SHORT duration.
		Toast toastView = Toast.makeText(mContext, val, Toast.LENGTH_SHORT);
		toastView.setGravity(Gravity.CENTER, 0, 0);
		toastView.show();
	}
	
	/**
	 * Shows a warning dialog whose only way out is the positive button, because outside touches
	 * are disabled and the back key is consumed.
	 */
	public static void showAddFingerPrintWarningDialog(final Activity activity, final boolean isChangePinMode){
			AlertDialog alertDlg = new AlertDialog.Builder(activity).create();
			alertDlg.setTitle(activity.getString(R.string.confirm_fingerprint_regist));
			alertDlg.setIcon(activity.getResources().getDrawable(R.drawable.warning_icon_x1));
			alertDlg.setMessage(activity.getString(R.string.add_fingerprint_warning_msg));
			alertDlg.setCanceledOnTouchOutside(false);
			
			alertDlg.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Clearing "useFingerPrint" makes isFingerPrintAuth return false from now on,
					// and lets isPinAuth or isPatternAuth match again on "mauth_unlock_key". In
					// change-PIN mode the activity is recreated; otherwise it is closed.
					PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putBoolean("useFingerPrint", false)
					.apply();
					if(isChangePinMode){
						activity.recreate();
					}else{
						activity.finish();
					}
				}
			});

		alertDlg.show();
		
		// Returning true for an uncanceled back-key release consumes it before the dialog's own
		// back handling can cancel the dialog. The key-down event still returns false.
		alertDlg.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
		    {
		        if (keyCode == KeyEvent.KEYCODE_BACK ) 
		        { 	
		        	if(event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
		        		return true;
		        	else
		        		return false;
		        }
		        return false; 
		    }
		});
	}
	
	/**
	 * Shows the fingerprint popup, makes sure a decrypt crypto object is cached, then starts
	 * Reprint authentication. Results go only to authenticationCallback, so the caller must
	 * dismiss the returned dialog when authentication ends.
	 */
	public static android.support.v7.app.AlertDialog showFingerPrintDialog(final Activity activity, AuthenticationListener authenticationCallback){
		Log.v(TAG, "MAuthUtil-showFingerPrintDialog()");
		
		final android.support.v7.app.AlertDialog view_fingerprint_popup;
		view_fingerprint_popup = new android.support.v7.app.AlertDialog.Builder(activity).create();

		try{
			LayoutInflater inflater = (LayoutInflater) activity
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
			View view = inflater.inflate(R.layout.fingerprint_popup_view, null);
	        
			Button btn_cancel = (Button) view.findViewById(R.id.view_cancel);
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The cancel button dismisses the popup, stops the pending Reprint
					// authentication and closes the activity.
					view_fingerprint_popup.dismiss();
					Reprint.cancelAuthentication();
					activity.finish();
				}
			});
			
			view_fingerprint_popup.setView(view);
			view_fingerprint_popup.setCanceledOnTouchOutside(false);
			view_fingerprint_popup.show();
			
			// Same back-key rule as in showAddFingerPrintWarningDialog: the back release is
			// consumed, so back cannot close the prompt.
			view_fingerprint_popup.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
			    @Override
			    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			    {
			        if (keyCode == KeyEvent.KEYCODE_BACK ) 
			        { 	
			        	if(event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
			        		return true;
			        	else
			        		return false;
			        }
			        return false; 
			    }
			});

			// The decrypt cipher is built once and cached in FingerprintModule, then reused
			// by later prompts.
			if (FingerprintModule.getInstance().getCryptoObject() == null) {
				// The cached object is only built when it is missing, so a later call reuses the
				// same cipher.
				FingerprintModule.getInstance()
						.setCryptoObject(new FingerprintManagerCompat.CryptoObject(RsaCrypto.initCipherForFingerPrint(Cipher.DECRYPT_MODE)));
			}
			
			Reprint.authenticate(authenticationCallback);
		} catch (KeyPermanentlyInvalidatedException e) {
			FingerprintModule.getInstance().setCryptoObject(null);
			e.printStackTrace();
			view_fingerprint_popup.dismiss();
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showAddFingerPrintWarningDialog(activity, false);
				}
			});
		} catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException e) {
			// Any other cipher setup failure shows the exception message in a toast and closes the
			// activity.
			e.printStackTrace();
			view_fingerprint_popup.dismiss();
			centerToast(activity, e.getMessage());
			activity.finish();
		}
	
		// The dialog is returned even on the failure paths, where it has already been dismissed.
		return view_fingerprint_popup;
	}
	
	/**
	 * Maps a ServerException code to a message for the caller to display. It returns null when the
	 * 1403 re-login path finishes the activity or signals the handler.
	 */
	public static String checkError(ServerException error, Activity activity,
			Handler handler) {
		String message = null;
		Log.v(TAG, "MAuthUtil-checkError()");
		SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = appPref.edit();
		
		int err_code = error.getCode();
		if(err_code == Integer.parseInt("1901")){
			// For 1901 the one-time password is cleared and the session is terminated before the
			// failure message is chosen.
			SessionManager.setOnetimePassword(null);
			SessionManager.getInstance().terminate();
			message = activity.getString(R.string.authorize_fail_msg);
		} else if(err_code == Integer.parseInt("1902")){
			message = activity.getString(R.string.authorize_wait_msg);
		} else if(err_code == Integer.parseInt("1403")){
			// For 1403 the stored "MAuth_Phone" is sent to login; a "0" code means a nonce came
			// back. The nonce is RSA-signed and sent in a second login call.
			ApiClient apiClient = ApiClient.getInstance();
			String phone = appPref.getString("MAuth_Phone", "");
			ApiResponse rpl = apiClient.login(phone);
			if(rpl.getData("code").equalsIgnoreCase("0")){
				String sign = RsaCrypto.rsaSign(rpl.getData("nonce"));
				rpl = apiClient.login(phone, sign);
				String code = rpl.getData("code");
				if(code.equalsIgnoreCase("0")){
					// A successful second login closes the activity and returns null instead of a
					// message.
					activity.finish();
					return message;
				} else if(code.equalsIgnoreCase("1901")){
					// A 1901 code on the second login sends message what=34 to the caller's
					// handler and returns null. Any other outcome falls through to the exception's
					// own message.
					handler.sendMessage(handler.obtainMessage(34));
					return message;
				}
			}
			message = error.getMessage();
		} else if(err_code == 1003){
			message = activity.getString(R.string.disconnect_internet);
		} else {
			message = error.getMessage();
		}
		
		return message;
		
	}
	
	/*
	 * Date 변환
	 */
	public static Date toDate(String dateString){
		// Parses as UTC. Failure returns null. Because parse(String) ignores trailing text,
		// fractional seconds or a zone suffix after the seconds are silently dropped.
		Date date = null;
		try {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = fmt.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/*
	 * 포멧을 선택하여 Date를 얻는다.
	 */
	public static Date toDate(String dateString, String dateFormat){
		// Parses in the device's default zone with the caller's pattern, and returns null on
		// failure.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		Date date;
		try {
			date = formatter.parse(dateString);
		} catch (ParseException e) {
			date = null;
			e.printStackTrace();
		}
		return date;
	}
	
	/*
	 * Date 변환
	 */
	public static Date toLocalDate(String dateString){
		// Uses the same pattern as toDate but in the device zone. On a device not in UTC, the same
		// string therefore yields a different instant than toDate gives.
		Date date = null;
		try {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			date = fmt.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/*
	 * String 변환
	 */
	public static String toLocalDateString(String dateString){
		// Reads the text as device-local time and reformats it for Korean display. If parsing
		// fails, the input string is returned unchanged.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date date;
		try {
			date = fmt.parse(dateString);
			fmt = new SimpleDateFormat("yyyy년MM월dd일 HH시mm분");
			dateString = fmt.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateString;
	}
		
	/*
	 * String 변환
	 */
	public static String toDateString(String dateString){
		try {
			// Parses as UTC, but the second formatter uses the device zone, so the displayed time
			// is shifted to local time: "T00:00:00" shows as 09시00분 on a UTC+9 device. Parse
			// failure returns the input unchanged.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = fmt.parse(dateString);
			fmt = new SimpleDateFormat("yyyy년MM월dd일 HH시mm분");
			dateString = fmt.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateString;
	}
	
	/*
	 * String 변환
	 */
	public static String toDateString(String dateString, String format){
		try {
			// Same UTC-to-device-zone conversion as the one-argument overload, but formatted with
			// the caller's pattern.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = fmt.parse(dateString);
			fmt = new SimpleDateFormat(format);
			dateString = fmt.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateString;
	}

	/**
	 * Builds a yyyy-MM-dd style string with zero padding only for month and day under 10; the year
	 * is printed as given. Month 3 and day 7 become "-03-07", and no 0-based month shift is
	 * applied.
	 */
	public static String toDateString(int year_, int month_, int day_) {
		String date = "";
		date += String.valueOf(year_);
		date += "-";
		if (month_ < 10) {
			date += "0";
		}
		date += String.valueOf(month_);
		date += "-";
		if (day_ < 10) {
			date += "0";
		}
		date += String.valueOf(day_);
		return date;
	}
	
	/**
	 * Returns only the entries without "issuer", newest first by "created". A url listed in the
	 * "order" preference uses that stored number in place of "created". An empty result
	 * short-circuits to an empty array.
	 */
	public static JSONArray sortArrayCreatedOnlySite(Context context, String result) throws JSONException {
		SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(context);
		String orderString = appPref.getString("order", "");
		// The "order" preference holds a JSON object keyed by url with numeric sort values; when
		// it is empty, only "created" is used.
		final JSONObject orderMap = !TextUtils.isEmpty(orderString) ? new JSONObject(orderString) : null ;
		JSONArray result_jarry = new JSONArray(result);
		List<JSONObject> listDatas = new ArrayList<JSONObject>();
		for(int i=0; i < result_jarry.length(); i++){
			JSONObject tmp = result_jarry.getJSONObject(i);
			if(!tmp.has("issuer")){
				listDatas.add(tmp);
			}
		}
		if(listDatas.size() == 0){
			return new JSONArray(listDatas);
		}
		
		// Sorts descending: with created values 100 and 200, the 200 entry comes first, unless the
		// order map gives the other url, say, 300. A JSONException, such as a missing "url", makes
		// the pair compare as equal.
		Collections.sort(listDatas, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject p1, JSONObject p2) {
				int compare = 0;
				try {
					long value1 = p1.getLong("created");
					long value2 = p2.getLong("created");

					if (orderMap != null) {
						String url = p1.getString("url");
						if (orderMap.has(url)) {
							value1 = orderMap.getLong(url);
						}
						url = p2.getString("url");
						if (orderMap.has(url)) {
							value2 = orderMap.getLong(url);
						}
					}

					if (value1 > value2) {
						compare = -1;
					} else if (value1 < value2) {
						compare = 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return compare;
			}

		});
		
		return new JSONArray(listDatas);
	}
	
	/*
	 * 시간순으로 정렬(최근등록일순)
	 */
	public static JSONArray sortArrayCreated(Context context, String result) throws JSONException {
		SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = appPref.edit();
		String orderString = appPref.getString("order", "");
		final JSONObject orderMap = !TextUtils.isEmpty(orderString) ? new JSONObject(orderString) : null ;
		JSONArray result_jarry = new JSONArray(result);
		List<JSONObject> listDatas = new ArrayList<JSONObject>();
		List<JSONObject> listDatasWithoutPw = new ArrayList<JSONObject>();
		for(int i=0; i < result_jarry.length(); i++){
			JSONObject original = result_jarry.getJSONObject(i);
			listDatas.add(original);
			// Copying through toString keeps the removal of "password" off the objects that are
			// returned.
			JSONObject tmp = new JSONObject(original.toString());
			if(!tmp.has("issuer")){
				if (tmp.has("password")) {
					tmp.remove("password");
				}
				listDatasWithoutPw.add(tmp);
			}
				
		}
		
		Collections.sort(listDatas, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject p1, JSONObject p2) {
				int compare = 0;
				try {
					long value1 = p1.getLong("created");
					long value2 = p2.getLong("created");

					if (orderMap != null) {
						String url = p1.getString("url");
						if (orderMap.has(url)) {
							value1 = orderMap.getLong(url);
						}
						url = p2.getString("url");
						if (orderMap.has(url)) {
							value2 = orderMap.getLong(url);
						}
					}

					if (value1 > value2) {
						compare = -1;
					} else if (value1 < value2) {
						compare = 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return compare;
			}

		});
		
		Collections.sort(listDatasWithoutPw, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject p1, JSONObject p2) {
				int compare = 0;
				try {
					long value1 = p1.getLong("created");
					long value2 = p2.getLong("created");

					if (orderMap != null) {
						String url = p1.getString("url");
						if (orderMap.has(url)) {
							value1 = orderMap.getLong(url);
						}
						url = p2.getString("url");
						if (orderMap.has(url)) {
							value2 = orderMap.getLong(url);
						}
					}

					if (value1 > value2) {
						compare = -1;
					} else if (value1 < value2) {
						compare = 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return compare;
			}

		});
		
		// List.toString joins each JSONObject's JSON text with ", " inside brackets, so the stored
		// "favorite" value is valid JSON array text. apply() writes asynchronously.
		editor.putString("favorite", listDatasWithoutPw.toString()).apply();
		
		return new JSONArray(listDatas);
	}
	
	
	/**
	 * Fingerprint takes precedence: the pattern is reported only when "useFingerPrint" is false
	 * and "mauth_unlock_key" is 2. An unset key reads as -1 and gives false.
	 */
	public static boolean isPatternAuth(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isUseFinger = (pref.getBoolean("useFingerPrint", false));
		if (!isUseFinger) {
			int pinType = pref.getInt("mauth_unlock_key", -1);
			// 2: pattern lock
			if (pinType == 2) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same rule as isPatternAuth, but matches unlock type 1.
	 */
	public static boolean isPinAuth(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isUseFinger = (pref.getBoolean("useFingerPrint", false));
		if (!isUseFinger) {
			int pinType = pref.getInt("mauth_unlock_key", -1);
			// 1: PIN lock
			if (pinType == 1) {
				return true;
			}
		}

		return false;
	}
	
	public static boolean isFingerPrintAuth(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// An unset preference counts as fingerprint off.
		return pref.getBoolean("useFingerPrint", false);
	}

	/**
	 * Compares dot-separated numeric parts left to right, and the first differing part decides:
	 * "1.9" against "1.10" gives true because 9 < 10. Equal common parts give false, so "1.2"
	 * against "1.2.1" needs no update. A non-numeric part throws NumberFormatException.
	 */
	public static boolean needUpdate(String curver, String newver) {

		Log.d(TAG, "Check update " + curver + "," + newver);
		if (TextUtils.isEmpty(curver) || TextUtils.isEmpty(newver)) {
			return false;
		} 

		String[] ans = curver.split("\\.");
		String[] bns = newver.split("\\.");

		int alen = ans.length;
		int blen = bns.length;
		int len = Math.min(alen, blen);

		for (int i = 0; i < len; i++) {

			if (Integer.valueOf(ans[i]) < Integer.valueOf(bns[i])) {
				Log.d(TAG, "Need to update " + curver + "," + newver);
				return true;
			}

			if (Integer.valueOf(ans[i]) > Integer.valueOf(bns[i])) {
				Log.d(TAG, "No need to update " + curver + "," + newver);
				return false;
			} 
		}

		Log.d(TAG, "No need to update " + curver + "," + newver);
		return false;
	}
}
