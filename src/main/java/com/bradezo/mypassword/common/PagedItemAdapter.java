/*
 * Splits a list of JSON items into pages of five for a ViewPager and creates one FavoriteFragment
 * per page holding that page's slice. The counts are computed once in the constructor, so later
 * changes to the list's size are not picked up.
 */
package com.bradezo.mypassword.common;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bradezo.mypassword.fragment.FavoriteFragment;

import java.util.List;

import org.json.JSONObject;

public class PagedItemAdapter extends FragmentStatePagerAdapter {
    /**
     * Example: 12 items give fullPageCount 2 and remainder 2, so there are 3 pages.
     */
    private int fullPageCount = 0, remainder = 0;
    private List<JSONObject> items = null;
    private int itemCount = 0;

    public PagedItemAdapter(FragmentManager fm, List<JSONObject> items) {
        super(fm);
        if (items != null) {
            this.items = items;
            itemCount = this.items.size();
            remainder = itemCount % 5;
            fullPageCount = itemCount / 5;
        }
    }

    @Override
    public int getCount() {
        // An empty or null list still yields one page, so the pager is never empty.
        return (remainder == 0) ? (fullPageCount == 0) ? 1 : fullPageCount : fullPageCount + 1;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment frag;

        if (remainder == 0) {
            // This is the empty case, where the single page gets a null list.
            if (fullPageCount == 0)
                frag = FavoriteFragment.newInstance(position, null);
            else
                frag = FavoriteFragment.newInstance(position, items.subList(position * 5, (position * 5) + 5));
        } else // last page is only partially filled
        {
            // Fewer than five items means only position 0 exists, which takes subList(0,
            // remainder); otherwise the last page takes the leftovers, e.g. subList(10, 12) for 12
            // items. Each slice is a view backed by items.
            if (fullPageCount == 0)
                frag = FavoriteFragment.newInstance(position, items.subList(position * 5, remainder));
            else if (position < fullPageCount)
                frag = FavoriteFragment.newInstance(position, items.subList(position * 5, (position * 5) + 5));
            else
                frag = FavoriteFragment.newInstance(position, items.subList(position * 5, (position * 5) + itemCount - (fullPageCount * 5)));

        }

        return frag;
    }
}
