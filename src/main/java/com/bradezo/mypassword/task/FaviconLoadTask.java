/*
 * Loads a website's icon off the UI thread and shows it in one of three targets, chosen by the
 * constructor: an image button (TABLE), an image view (ROW) or an item in a list adapter (LIST).
 * doInBackground first looks for a Base64 PNG cached in the default shared preferences under the
 * url as key. On a miss it fetches the icon over the network, decodes it and caches the PNG. The
 * result is kept in the icon field, or set directly on the list item in LIST mode, and
 * onPostExecute applies it on the UI thread. The url is both the cache key and the domain sent to
 * the icon services.
 */
package com.bradezo.mypassword.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bradezo.mypassword.common.ItemListAdapter;
import com.bradezo.mypassword.common.ListItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FaviconLoadTask extends AsyncTask<Integer, Integer, Boolean> {
    public enum ViewMode {
        ROW, LIST, TABLE
    }

    private Context context = null;
    private ImageView imageView = null;
    private String url = null;
    private Drawable icon = null;
    /**
     * TABLE is the default and is kept only by the ImageButton constructor; the other two
     * constructors overwrite it.
     */
    private ViewMode displayMode = ViewMode.TABLE;

    private ItemListAdapter adapter = null;
    private ListItem item = null;
    private ImageButton imageButton = null;

    public FaviconLoadTask(Context context, ImageButton imageButton, String url) {
        this.context = context;
        this.imageButton = imageButton;
        this.url = url;
    }

    public FaviconLoadTask(Context context, ImageView imageView, String url) {
        displayMode = ViewMode.ROW;

        this.context = context;
        this.imageView = imageView;
        this.url = url;
    }

    /**
     * The item is looked up once, here, by position, so the task keeps updating that ListItem
     * object even if the adapter's rows change before it finishes.
     */
    public FaviconLoadTask(ItemListAdapter adapter, Context context, int position) {
        displayMode = ViewMode.LIST;

        this.context = context;
        this.adapter = adapter;
        this.item = (ListItem) this.adapter.getItem(position);
        this.url = item.getUrl();
    }

    protected Boolean doInBackground(Integer... ints) {
        Bitmap bm = null;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A cache hit skips the network entirely; if the stored bytes are not a decodable image,
        // decodeByteArray yields null and the task returns false.
        if(sharedPreferences.contains(url)) {
            byte[] imageAsBytes = Base64.decode(sharedPreferences.getString(url, ""), Base64.DEFAULT);
            bm = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        }
        else {
            InputStream is = null;

            // Two requests run in sequence: a favicon service first, then a second icon service
            // with a size range. Every exception is swallowed, so is keeps whatever was last
            // assigned: if the second request fails, the first stream, if it opened, is decoded
            // instead.
            try {
                // get favicon
                URL urlName = new URL("https://www.google.com/s2/favicons?domain=" + url);
                is = (InputStream) urlName.getContent();

                // workaround for www.naver.com
                if (url.equalsIgnoreCase("www.naver.com")) {
                    // For this one host the bare domain is sent instead of the url as given.
                    urlName = new URL("https://besticon-demo.herokuapp.com/icon?url=" + "naver.com" + "&size=80..120..200");
                } else {
                    urlName = new URL("https://besticon-demo.herokuapp.com/icon?url=" + url + "&size=80..120..200");
                }

                HttpURLConnection urlConnection = (HttpURLConnection) urlName.openConnection();
                // These 3-second connect and read timeouts apply only to the second request; the
                // first uses getContent's defaults.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(3000);
                urlConnection.connect();
                InputStream second = urlConnection.getInputStream();
                // The first stream is closed only once the second one has opened, so a fallback
                // stays available up to this point.
                if (is != null) is.close();
                is = second;
            } catch (Exception e) {
            }

            if (is != null) {
                bm = BitmapFactory.decodeStream(is);
                // The stream is closed after decoding whatever the result, and failures to close
                // are ignored.
                try { is.close(); } catch (Exception e) { }

                // Only a successful decode is cached, so a failed or empty download is retried on
                // the next run for the same url.
                if (bm != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument has no effect and the cached copy
                    // keeps the decoded pixels.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos); //bm is the bitmap object
                    byte[] byteArrayImage = baos.toByteArray();

                    String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                    sharedPreferences.edit().putString(url, encodedImage).apply();
                }
            }
        }

        if(bm != null) {
            BitmapDrawable imageDrawable = new BitmapDrawable(bm);

            // In LIST mode the drawable goes straight onto the item and icon stays null;
            // onPostExecute then only needs to refresh the adapter.
            if (displayMode == ViewMode.LIST)
                this.item.setIcon(imageDrawable);
            else
                icon = imageDrawable;

            return true;
        }

        return false;
    }

    protected void onPostExecute(Boolean result) {
        // The adapter is notified in LIST mode even when loading failed; that redraw is harmless.
        if (displayMode == ViewMode.LIST) {
            adapter.notifyDataSetChanged();
        } else if (result && icon != null) {
            if (displayMode == ViewMode.ROW) {
                imageView.setImageDrawable(icon);
                // Sizes are raw pixels, 80 by 80 for a row image and 200 by 200 for a table
                // button, not density-scaled values.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(80, 80);
                params.gravity = Gravity.CENTER;
                imageView.setLayoutParams(params);
                imageView.refreshDrawableState();
            }

            if (displayMode == ViewMode.TABLE) {
                imageButton.setImageDrawable(icon);
                imageButton.setAdjustViewBounds(true);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, 200);
                params.gravity = Gravity.CENTER;
                imageButton.setLayoutParams(params);
                imageButton.refreshDrawableState();
            }

        }

        super.onPostExecute(result);

    }
}
