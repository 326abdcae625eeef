/*
 * Feeds a ListView with rows built from ListItem objects, each showing an icon, title, description
 * and an action image that depends on whether the row is enabled. Items arrive through addItem and
 * are removed by clear. getIcon starts one FaviconLoadTask per non-cert row, passing the adapter
 * and that row's position.
 */
package com.bradezo.mypassword.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.task.FaviconLoadTask;

import java.util.ArrayList;

public class ItemListAdapter extends BaseAdapter {

    /**
     * List order is display order; the indexes here are the positions getItem, getView and the
     * favicon tasks use.
     */
    private ArrayList<ListItem> items = new ArrayList<ListItem>();
    private Activity activity = null;

    public ItemListAdapter(Activity activity) {
        this.activity = activity;
    }

    public void addItem(Drawable itemIcon, String itemUrl, String itemTitle, String itemDesc, boolean enabled) {

        ListItem item = new ListItem();

        item.setIcon(itemIcon);
        item.setUrl(itemUrl);
        item.setTitle(itemTitle);
        item.setDesc(itemDesc);
        item.setEnable(enabled);

        items.add(item);
    }

    /**
     * Stores the item only when useCert is true, and then at the front, so the last such item
     * added shows first.
     */
    public void addItem(Drawable itemIcon, String itemUrl, String itemTitle, String itemDesc, boolean useCert, boolean enabled) {

        ListItem item = new ListItem();

        item.setIcon(itemIcon);
        item.setUrl(itemUrl);
        item.setTitle(itemTitle);
        item.setDesc(itemDesc);
        item.setCert(useCert);
        item.setEnable(enabled);

        if (useCert) items.add(0, item);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void getIcon(Context context) {
        // Cert rows are skipped and keep the icon they were added with; inserting at the front or
        // clearing after this runs shifts the positions the tasks were given.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isCert()) {
                new FaviconLoadTask(this, context, i).execute();
            }
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id changes when items are inserted before it.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final Context context = parent.getContext();
        View v = view;

        // Inflates a new row only when there is no recycled view to reuse.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.password_listview_item, parent, false);
        }

        ImageView itemIcon = (ImageView) v.findViewById(R.id.itemIcon);
        TextView itemTitle = (TextView) v.findViewById(R.id.itemTitle);
        TextView itemDesc = (TextView) v.findViewById(R.id.itemName);
        ImageView itemAction = (ImageView) v.findViewById(R.id.itemIcon2);

        ListItem listItem = items.get(position);

        itemIcon.setImageDrawable(listItem.getIcon());
        itemTitle.setText(listItem.getTitle());
        itemDesc.setText(listItem.getDesc());

        // Both branches set the background and the action image, so a recycled row never keeps the
        // previous item's look.
        if (!listItem.isEnabled()) {
            v.setBackgroundColor(Color.GRAY);
            itemAction.setImageResource(R.drawable.ic_lock);

        } else {
            v.setBackgroundColor(Color.TRANSPARENT);
            itemAction.setImageResource(R.drawable.modify);
        }

        return v;
    }

    /**
     * Disabled items report false here, so the list does not treat those rows as clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }
}
