/*
 * Rebuilds the list activity's adapter from a JSON string of saved entries, then tells ListHandler
 * the list is ready. The whole fill runs as a FutureTask posted to the UI thread while the
 * background thread blocks on its result. Entries are sorted by MAuthUtil.sortArrayCreated, their
 * count is saved in preferences, and each one becomes either a certificate row or a site row. On
 * success onPostExecute asks the adapter to load icons; on a failure that has a message it toasts
 * and finishes the activity.
 */
package com.bradezo.mypassword.task;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthListActivity;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.handler.ListHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ListViewAddItemTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = ListViewAddItemTask.class.getSimpleName();
	
	private ListHandler handler = null;
	private MAuthListActivity activity = null;
	private String errorMessage = null;
	
	public ListViewAddItemTask(ListHandler handler)
	{
		Log.v(TAG, "ListViewAddItemTask()");
		
		this.handler = handler;
		// The cast requires the handler's activity to be MAuthListActivity.
		activity = (MAuthListActivity)this.handler.getActivity();
	}

	@Override
	protected Boolean doInBackground(final String... params) {
        Log.v(TAG, "ListViewAddItemTask-doInBackground()");

		// The list view reads the adapter on the UI thread, so the adapter is cleared and filled
		// there; this thread waits for the result.
		FutureTask<Boolean> fill = new FutureTask<Boolean>(new Callable<Boolean>() { @Override public Boolean call() {
		try
		{
			if( activity.getListViewAdapter() != null )
				activity.getListViewAdapter().clear();

			JSONArray sortedArray = MAuthUtil.sortArrayCreated(activity, params[0]);

			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			// The stored count is the number of sorted entries, including any that are later
			// skipped because a field is missing.
			pref.edit().putInt("count", sortedArray.length()).apply();
			boolean isSubscribe = pref.getBoolean("subscribe", false);

			for (int i = 0; i < sortedArray.length(); i++) {
                JSONObject object = sortedArray.getJSONObject(i);
                String url = null;
				String id = null;
				String alias = null;


				if( object.has("url") ) {
					url = object.getString("url");
				} else {
					// A missing url or id only records errorMessage and skips the row; the loop
					// goes on, and that message is shown only if the task later fails.
					errorMessage = "cant not find url info";
				}

				if( object.has("id") ) {
					id = object.getString("id");
				} else {
					errorMessage = "can not find id info";
				}

				if( object.has("alias") ) {
					alias = object.getString("alias");
				} else {
					// Without an alias the url is displayed; if url is also missing, alias stays
					// null.
					alias = url;
				}

				if( object.has("issuer") && id != null ) {
					final Drawable oIcon = activity.getResources().getDrawable(R.drawable.ic_cert);
					String issuer = object.getString("issuer");
					String org = "";
					// The organisation is the text between "o=" and the last ",c=". For
					// "cn=x,o=Abc,c=kr", orgStart is 5+2=7 and orgEnd is 10, giving "Abc".
					int orgStart = issuer.indexOf("o=")+2;
					int orgEnd = issuer.lastIndexOf(",c=");


					// Only six issuer names map to display strings; any other name leaves org as
					// an empty string.
					if( issuer.substring(orgStart, orgEnd).equalsIgnoreCase("yessign") ) {
						org = activity.getString(R.string.yessign);
					} else if( issuer.substring(orgStart, orgEnd).equalsIgnoreCase("CrossCert") ) {
						org = activity.getString(R.string.CrossCert);
					} else if( issuer.substring(orgStart, orgEnd).equalsIgnoreCase("SignKorea") ) {
						org = activity.getString(R.string.SignKorea);
					} else if( issuer.substring(orgStart, orgEnd).equalsIgnoreCase("signGATE") ) {
						org = activity.getString(R.string.signGATE);
					} else if( issuer.substring(orgStart, orgEnd).equalsIgnoreCase("NCASign") ) {
						org = activity.getString(R.string.NCASign);
					} else if( issuer.substring(orgStart, orgEnd).equalsIgnoreCase("TradeSign") ) {
						org = activity.getString(R.string.TradeSign);
					}

					// Without a subscription, rows after the first ten (index above 9) get false
					// as the last flag. The id shown is the text from index 3 up to the first
					// comma, so "cn=Name,ou=x" gives "Name"; an id with no comma throws here and
					// is caught below.
					if( !isSubscribe && i > 9 )
						activity.getListViewAdapter().addItem(oIcon, org, org, id.substring(3, id.indexOf(',')), true, false);
					else
						activity.getListViewAdapter().addItem(oIcon, org, org, id.substring(3, id.indexOf(',')), true, true);
				} else if( object.has("url") && object.has("id") ) {
					if( !isSubscribe && i > 9 )
						activity.getListViewAdapter().addItem(activity.getResources().getDrawable(R.drawable.site_none), url, alias, id, false);
					else
						activity.getListViewAdapter().addItem(activity.getResources().getDrawable(R.drawable.site_none), url, alias, id, true);
				}
			}

			// Sent from inside the UI-thread callable, only after every row has been added.
			Message msg = handler.obtainMessage( 33 );
			handler.sendMessage(msg);

			return true;
		} catch (Exception e)
		{
            e.printStackTrace();
			// Some exceptions carry no message, so toString keeps errorMessage non-null and the
			// failure toast still appears.
			errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
		}

		return false;
		} });
		// runOnUiThread runs the task at once when called on the UI thread and posts it otherwise;
		// get() then blocks this background thread until the task finishes.
		activity.runOnUiThread(fill);
		try {
			return fill.get();
		} catch (Exception e) {
			// An interrupt, or an exception thrown by get, yields false with errorMessage possibly
			// unset, and onPostExecute then shows nothing and leaves the activity open.
			return false;
		}
	}

    @Override
    protected void onPreExecute() {
        Log.v(TAG, "ListViewAddItemTask-onPreExecute()");

        super.onPreExecute();
    }

    @Override
	protected void onPostExecute(Boolean isSuccess) {
        Log.v(TAG, "ListViewAddItemTask-onPostExecute()");

		super.onPostExecute(isSuccess);
		
		if( !isSuccess ) {
            if( errorMessage != null ) {
                MAuthUtil.centerToast(activity, "ListViewAddItemTask fail:"+errorMessage);
                activity.finish();
            }
        } else {
			// Icons are loaded only after a successful fill.
			activity.getListViewAdapter().getIcon(activity);
		}
	}
}
