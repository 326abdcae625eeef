/*
 * Holds the icon, title and description shown in one settings list row, with plain getters and
 * setters and no checks.
 */
package com.bradezo.mypassword.common;

import android.graphics.drawable.Drawable;

public class SettingItem {
	private Drawable icon;
	private String title;
	private String desc;

	public String getDesc() {
		return desc;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
