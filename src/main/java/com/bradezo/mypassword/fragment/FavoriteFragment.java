/*
 * Shows a list of favorite sites as a horizontal row of icon-and-label cells, each opening the
 * site's URL in MAuthWebViewActivity when tapped. The caller builds the fragment with newInstance,
 * which stores the JSON list, and onCreateView inflates the layout and then calls
 * drawFavoriteLayout to fill it. drawFavoriteLayout can be called again to rebuild the cells,
 * because it clears the container first. Each item must have a "url" string and may have an
 * "alias" used as the label instead. A JSON error while drawing or clicking shows a toast and
 * finishes the host activity.
 */
package com.bradezo.mypassword.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthWebViewActivity;
import com.bradezo.mypassword.task.FaviconLoadTask;
import com.bradezo.mypassword.common.util.MAuthUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class FavoriteFragment extends Fragment {
    private static final String TAG = FavoriteFragment.class.getSimpleName();

    /**
     * Set in onCreateView; drawFavoriteLayout looks up its container through it, so it must not
     * run before the view is inflated.
     */
    private View rootView = null;
    /**
     * Holds the list passed to setFavoriteData itself, not a copy; null or empty makes
     * drawFavoriteLayout show the empty-state text.
     */
    private List<JSONObject> favoriteData = null;

    /**
     * Only the data argument is used; it is stored before any view exists, so the first draw
     * happens in onCreateView.
     */
    public static FavoriteFragment newInstance(int num, List<JSONObject> data) {
        Log.v(TAG, "FavoriteFragment-newInstance()");
        FavoriteFragment f = new FavoriteFragment();
        f.setFavoriteData(data);
        return f;
    }

    /**
     * Rebuilds all cells from favoriteData, so repeated calls do not stack duplicate cells.
     */
    public void drawFavoriteLayout() {
        Log.v(TAG, "FavoriteFragment-drawFavoriteLayout()");
        try {
            LinearLayout scrollViewLayout = (LinearLayout) rootView.findViewById(R.id.favorite_image_layout);
            scrollViewLayout.removeAllViews();
            // The empty branch centers the container and adds a single message view instead of any
            // cells.
            if (favoriteData == null || favoriteData.size() == 0) {
                scrollViewLayout.setGravity(Gravity.CENTER);
                TextView textView = new TextView(getActivity());
                textView.setText(getString(R.string.stored_password_notthing));
                textView.setGravity(Gravity.CENTER);
                scrollViewLayout.addView(textView);
            } else {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                int height = display.getHeight();
                int width = display.getWidth();
                // Cell label width is a fifth of the screen after subtracting 100 px, so a 1080 px
                // wide display gives (1080 - 100) / 5 = 196 px.
                int imgSize = (width - 40 - 60) / 5;

                for (int i = 0; i < favoriteData.size(); i++) {
                    final JSONObject finalItem = favoriteData.get(i);

                    ImageView imageView = new ImageView(getActivity());
                    // The placeholder icon stays until the favicon task started below replaces it.
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.site_none));
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                    imageView.setAdjustViewBounds(true);
                    // The icon size is a fixed 80 by 80 px and does not scale with imgSize.
                    final LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(80, 80);
                    imageParams.gravity = Gravity.CENTER;
                    imageView.setLayoutParams(imageParams);

                    // The listener catches its own JSONException because it runs later, outside
                    // the surrounding try block.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(FavoriteFragment.this.getActivity(), MAuthWebViewActivity.class);
                                intent.putExtra("url", finalItem.getString("url"));
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                MAuthUtil.centerToast(getActivity(), e.getMessage());
                                getActivity().finish();
                            }
                        }
                    });

                    TextView textView = new TextView(getActivity());
                    textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                    // An item without "alias" is labelled with its URL; one without "url" throws
                    // and aborts the whole draw.
                    if (finalItem.has("alias"))
                        textView.setText(finalItem.getString("alias"));
                    else
                        textView.setText(finalItem.getString("url"));
                    textView.setSingleLine(true);
                    textView.setMaxWidth(imgSize);

                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    // Every fifth cell (indexes 4, 9, 14, ...) gets the white right border, the
                    // others the grey one.
                    if (i % 5 != 4) {
                        linearLayout.setBackgroundResource(R.drawable.border_right_grey);
                    } else
                        linearLayout.setBackgroundResource(R.drawable.border_right_white);
                    linearLayout.addView(imageView);
                    linearLayout.addView(textView);
                    linearLayout.setMinimumWidth(imgSize);

                    scrollViewLayout.addView(linearLayout);
                    // One task per cell, each bound to that cell's image view and URL.
                    FaviconLoadTask task = new FaviconLoadTask(getActivity(), imageView, finalItem.getString("url"));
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
        super.onCreate(savedInstanceState);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_favorite, container, false);

        drawFavoriteLayout();

        return rootView;
    }

    public void setFavoriteData(List<JSONObject> data) {
        Log.v(TAG, "FavoriteFragment-setFavoriteData()");
        this.favoriteData = data;
    }
}
