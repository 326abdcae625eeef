/*
 * Plain holder for one list row's icon, url, title, description and the two flags ItemListAdapter
 * reads.
 */
package com.bradezo.mypassword.common;

import android.graphics.drawable.Drawable;

public class ListItem {
    private Drawable icon;
    private String url;
    private String title;
    private String desc;
    /**
     * ItemListAdapter.getIcon skips cert rows, and its six-argument addItem keeps only cert rows.
     */
    private boolean cert = false;
    /**
     * Items start enabled; disabled ones are drawn grey with a lock icon and are not clickable.
     */
    private boolean enabled = true;

    public String getDesc() {
        return desc;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCert() {
        return cert;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCert(boolean cert) {
        this.cert = cert;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setEnable(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
