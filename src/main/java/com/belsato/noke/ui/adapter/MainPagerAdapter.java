/*
 * Maps the pager's positions 0 to 4 to five fragments and their fixed tab titles. Each call to
 * getItem builds a new fragment. The history page receives the pager's view id, and the other four
 * pages receive a 1-based section number.
 */
package com.belsato.noke.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.belsato.noke.ui.access.FobListFragment;
import com.belsato.noke.ui.access.HistoryTabsFragment;
import com.belsato.noke.ui.access.MyLocksFragment;
import com.belsato.noke.ui.access.SettingsFragment;
import com.belsato.noke.ui.access.UserListFragment;

/**
 * The five pages of MyLocksActivity, in the order of its tab indexes. getItemId keeps its
 * default (the position), since MyLocksActivity finds the pages by the pager's fragment tags.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * getPageTitle indexes pageTitles by position, so this count, the titles array and the getItem
     * cases must stay the same length.
     */
    final int pageCount = 5;
    private String[] pageTitles = new String[] { "Locks", "Users", "Fobs", "Activity", "Settings" };

    private int viewPagerId;

    public MainPagerAdapter(FragmentManager fm, Context context, int viewPagerId) {
        super(fm);
        // Kept only for the history page.
        this.viewPagerId = viewPagerId;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // Pages get their 1-based place: position 0 passes 1.
                return MyLocksFragment.newInstance(position + 1);
            case 1:
                return UserListFragment.newInstance(position + 1);
            case 2:
                return FobListFragment.newInstance(position + 1);
            case 3:
                // Gets the pager's id instead of a section number.
                return HistoryTabsFragment.newInstance(viewPagerId);
            // Reached by position 4, the settings page, which passes 5.
            default:
                return SettingsFragment.newInstance(position + 1);
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }
}
