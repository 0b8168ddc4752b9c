/*
 * Shows history in a three-tab host: a plain history list, grouped history, and history grouped by
 * user, each tab labelled by an inflated icon button. It implements Callback so that an outside
 * caller can ask for a refresh. That refresh calls fetchLogs on the API client created in
 * onCreate, so call() depends on onCreate having run first.
 */
package com.belsato.noke.ui.access;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsato.noke.R;
import com.belsato.noke.api.NokeApiClient;
import com.belsato.noke.util.Callback;

public class HistoryTabsFragment extends Fragment implements Callback {

    private NokeApiClient database;

    public static HistoryTabsFragment newInstance(int viewPagerId) {
        Bundle args = new Bundle();
        HistoryTabsFragment fragment = new HistoryTabsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        Drawable sharingIcon = getResources().getDrawable(R.drawable.sharingon);
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        FragmentTabHost mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);

        // setup must run before any addTab. The tab fragments go into the realtabcontent container
        // under the child fragment manager, so they are tied to this fragment rather than the
        // activity.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        // Each tab inflates its own copy of the button layout because one view cannot be the
        // indicator of several tabs; only the icon background differs.
        View indicator = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.tab_host_button, null);
        ((View) indicator.findViewById(R.id.tab_icon)).setBackground(getResources().getDrawable(R.drawable.tabhistoryicon));

        View indicator2 = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.tab_host_button, null);
        ((View) indicator2.findViewById(R.id.tab_icon)).setBackground(getResources().getDrawable(R.drawable.tabsharingicon));

        View indicator3 = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.tab_host_button, null);
        ((View) indicator3.findViewById(R.id.tab_icon)).setBackground(getResources().getDrawable(R.drawable.tablocksicon));

        // Tabs appear in the order they are added, and the tag strings are how the host tells them
        // apart.
        mTabHost.addTab(mTabHost.newTabSpec("standardhistory").setIndicator(indicator), HistoryListFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("userhistory").setIndicator(indicator2), GroupedHistoryFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("lockhistory").setIndicator(indicator3), HistoryUserListFragment.class, null);

        return rootView;
    }

    @Override
    public void call() {
        database.fetchLogs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the database storage
        database = new NokeApiClient(getContext());
    }

}
