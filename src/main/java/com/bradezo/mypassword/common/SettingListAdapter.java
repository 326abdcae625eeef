/*
 * Backs a settings ListView with an in-memory list of SettingItem rows, each shown as an icon,
 * title and description in setting_listview_item. Items are only appended through addItem and
 * never removed, so a row's position doubles as its id.
 */
package com.bradezo.mypassword.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradezo.mypassword.R;

import java.util.ArrayList;

public class SettingListAdapter extends BaseAdapter {
	private ArrayList<SettingItem> items = new ArrayList<SettingItem>();

	/**
	 * The third argument is stored as the item's description.
	 */
	public void addItem(Drawable icon, String title, String select) {
		SettingItem item = new SettingItem();

		item.setIcon(icon);
		item.setTitle(title);
		item.setDesc(select);
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Context context = parent.getContext();

		// A row is inflated only when no recycled view is passed; the views are looked up on every
		// call and all three are rebound, so a reused row never keeps another item's content.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.setting_listview_item,
					parent, false);
		}

		ImageView iconImageView = (ImageView) convertView
				.findViewById(R.id.setting_item_icon);
		TextView titleTextView = (TextView) convertView
				.findViewById(R.id.setting_item_title);
		TextView descTextView = (TextView) convertView
				.findViewById(R.id.setting_item_select);

		SettingItem listItem = items.get(position);

		iconImageView.setImageDrawable(listItem.getIcon());
		titleTextView.setText(listItem.getTitle());
		descTextView.setText(listItem.getDesc());

		return convertView;
	}

}
