/*
 * Supplies two pager tabs: position 0 builds a SharedUsersFragment titled Users, and position 1
 * builds a FobSearchFragment titled Fobs.
 */
package com.belsato.noke.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.belsato.noke.ui.access.FobSearchFragment;
import com.belsato.noke.ui.access.SharedUsersFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * getPageTitle indexes pageTitles directly, so this count must not exceed the length of pageTitles, or
     * the extra positions throw.
     */
    final int pageCount = 2;
    private String[] pageTitles = new String[] { "Users", "Fobs"};

    private Context context;

    public TabPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        if(position == 0){
            // Each fragment gets a one-based tab number, so the first tab passes 1 and the second
            // passes 2.
            return SharedUsersFragment.newInstance(position + 1);
        }

        else if(position == 1){
            return FobSearchFragment.newInstance(position + 1);
        }
        // Any other position falls back to a users fragment, although getCount only offers
        // positions 0 and 1.
        return SharedUsersFragment.newInstance(position + 1);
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
