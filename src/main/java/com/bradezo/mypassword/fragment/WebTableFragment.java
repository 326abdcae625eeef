/*
 * Shows saved sites as a three-column grid of icon-and-label cells, each opening its URL in
 * MAuthWebViewActivity. onCreateView reads the JSON string stored under "favorite" in the default
 * shared preferences and passes it to drawTable. drawTable can also be called later with new JSON
 * to rebuild the grid. drawTable lets MAuthUtil.sortArrayCreatedOnlySite sort and filter the list.
 * Without the "subscribe" preference set, cells from the eleventh onward are shown locked and do
 * not respond to taps.
 */
package com.bradezo.mypassword.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthWebViewActivity;
import com.bradezo.mypassword.task.FaviconLoadTask;
import com.bradezo.mypassword.common.util.MAuthUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebTableFragment extends Fragment {
    private static final String TAG = WebTableFragment.class.getSimpleName();

    /**
     * Assigned in onCreateView; drawTable uses it directly, so drawTable must only be called after
     * the view exists.
     */
    private TableLayout tableLayout = null;
    private View rootView = null;

    /**
     * An empty string only clears the table; otherwise every item needs a "url" and may have an
     * "alias" for its label.
     */
    public void drawTable(String json) {
        Log.v(TAG, "FavoriteFragment-drawTable()");
        try {
            // Cleared first so redrawing with new JSON replaces rows instead of appending to them.
            tableLayout.removeAllViews();
            if (!json.isEmpty()) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

                JSONArray jArray = MAuthUtil.sortArrayCreatedOnlySite(getActivity(), json);

                int size = jArray.length();
                TableRow tr = null;
                JSONObject item;

                Display display = getActivity().getWindowManager().getDefaultDisplay();
                int height = display.getHeight();
                int width = display.getWidth();
                // Cells get a minimum of a sixth of the screen height and a third of its width,
                // for example 320 by 360 px on a 1080 by 1920 display.
                final int layoutHeight = height / 6;
                final int layoutWidth = width / 3;
                for (int i = 0; i < size; i++) {
                    // A new row starts at indexes 0, 3, 6, ..., so seven items give rows of 3, 3
                    // and 1 cells.
                    if (i % 3 == 0) {
                        tr = new TableRow(getActivity());
                        tableLayout.addView(tr);
                    }
                    item = jArray.getJSONObject(i);

                    ImageButton imageButton = new ImageButton(getActivity());
                    imageButton.setAdjustViewBounds(true);
                    imageButton.setMaxHeight(180);
                    imageButton.setMaxWidth(180);
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.site_none));
                    imageButton.setBackgroundColor(Color.TRANSPARENT);
                    imageButton.setAdjustViewBounds(true);
                    // The icon is laid out at 200 px but its drawable is capped at 180 px by the
                    // max size above.
                    final LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 200);
                    imageParams.gravity = Gravity.CENTER;
                    imageButton.setLayoutParams(imageParams);

                    TextView textView = new TextView(getActivity());
                    textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                    // An item without "alias" is labelled with its URL.
                    if (item.has("alias"))
                        textView.setText(item.getString("alias"));
                    else
                        textView.setText(item.getString("url"));
                    textView.setSingleLine(true);
                    textView.setMaxWidth(layoutWidth);

                    LinearLayout linearLayout = new LinearLayout(getActivity());

                    linearLayout.setOrientation(LinearLayout.VERTICAL);

                    linearLayout.setBackgroundResource(R.drawable.border_right_bottom_grey);

                    linearLayout.setMinimumHeight(layoutHeight);
                    linearLayout.setMinimumWidth(layoutWidth);

                    linearLayout.addView(imageButton);
                    linearLayout.addView(textView);
                    final JSONObject finalItem = item;
                    // The image button and the whole cell open the same URL, so a tap anywhere in
                    // the cell works.
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(WebTableFragment.this.getActivity(), MAuthWebViewActivity.class);
                                intent.putExtra("url", finalItem.getString("url"));
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                getActivity().finish();
                            }
                        }
                    });
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(WebTableFragment.this.getActivity(), MAuthWebViewActivity.class);
                                intent.putExtra("url", finalItem.getString("url"));
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                getActivity().finish();
                            }
                        }
                    });

                    // Read once per item; it stays false when the preference is unset.
                    boolean isSubscribe = sp.getBoolean("subscribe", false);
                    // Index above 9 means the eleventh item onward, so only the first ten stay
                    // usable without subscribing.
                    if (i > 9 && !isSubscribe) {
                        // This must come after the listeners are set, because setting an
                        // OnClickListener makes the view clickable again.
                        imageButton.setClickable(false);
                        linearLayout.setClickable(false);
                        linearLayout.setBackgroundResource(R.drawable.border_right_bottom_grey_lock);
                        imageButton.setImageAlpha(24); // 10%
                        imageButton.setBackgroundColor(Color.TRANSPARENT);
                    }

                    // tr is never null here, since index 0 always creates the first row before any
                    // cell is added.
                    tr.addView(linearLayout);

                    // Locked cells still start a favicon task, so they get their icon, faded by
                    // the alpha above.
                    FaviconLoadTask task = new FaviconLoadTask(getActivity(), imageButton, item.getString("url"));
                    task.execute();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MAuthUtil.centerToast(getActivity(), e.getMessage());
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "FavoriteFragment-onCreateView()");
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_web_table, container, false);

        // Must be looked up before drawTable is called just below.
        tableLayout = (TableLayout) rootView.findViewById(R.id.siteTableLayout);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // An unset preference reads as an empty string and leaves the table empty.
        String jsonString = sharedPreferences.getString("favorite", "");
        if (jsonString.isEmpty()) {
            tableLayout.removeAllViews();
        } else {
            drawTable(jsonString);
        }

        return rootView;
    }
}
