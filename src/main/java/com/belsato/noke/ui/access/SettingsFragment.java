/*
 * Shows a fixed settings menu as a list and opens the matching settings screen when a row is
 * tapped. The rows come from menuItems through a plain ArrayAdapter, and a tap maps the row
 * position back to its label, so the label text decides the destination. Logout is the only row
 * that asks for confirmation before it acts.
 */
package com.belsato.noke.ui.access;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belsato.noke.MyLocksActivity;
import com.belsato.noke.R;
import com.belsato.noke.ui.activity.AdvancedSettingsActivity;
import com.belsato.noke.ui.activity.ChangePasswordActivity;
import com.belsato.noke.ui.activity.SettingsAboutActivity;
import com.belsato.noke.ui.activity.SettingsAccountActivity;
import com.belsato.noke.ui.activity.SettingsSoundsActivity;
import com.belsato.noke.ui.activity.SettingsSupportActivity;
import com.belsato.noke.util.Callback;

public class SettingsFragment extends ListFragment implements Callback  {

    /**
     * This order sets the rows on screen, and onListItemClick reads menuItems[position]. Each
     * label must therefore exactly match one of the equals tests there, or its row does nothing
     * when tapped.
     */
    String[] menuItems = {"Account", "Change Password", "About", "Support", "Advanced Settings", "Logout"};

    /**
     * sectionNumber is ignored, and the arguments bundle stays empty.
     */
    public static SettingsFragment newInstance(int sectionNumber) {
        Bundle args = new Bundle();
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_settings, container, false);

    }

    /**
     * Empty, so a host that calls this through Callback gets no effect.
     */
    @Override
    public void call() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The adapter is set in onCreate, before any view exists; ListFragment attaches it to the
        // list once the view is created.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, menuItems);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // position is the tapped row, so it is a valid index into menuItems; for example, position
        // 2 gives About.
        String chosenMenuItem = menuItems[position];
        Intent i;

        if (chosenMenuItem.equals("Account")) {

            i = new Intent(getActivity(), SettingsAccountActivity.class);
            startActivity(i);
            // Every screen opens with the same slide-in-from-right transition, applied after
            // startActivity.
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        } else if (chosenMenuItem.equals("Change Password")) {

            i = new Intent(getActivity(), ChangePasswordActivity.class);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        } else if (chosenMenuItem.equals("Sounds/Vibrations")) {

            i = new Intent(getActivity(), SettingsSoundsActivity.class);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        } else if (chosenMenuItem.equals("About")) {

            i = new Intent(getActivity(), SettingsAboutActivity.class);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        } else if (chosenMenuItem.equals("Support")) {

            i = new Intent(getActivity(), SettingsSupportActivity.class);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        } else if (chosenMenuItem.equals("Advanced Settings")) {

            i = new Intent(getActivity(), AdvancedSettingsActivity.class);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        } else if (chosenMenuItem.equals("Logout")) {

            // Logout needs confirmation. The OK handler casts the host to MyLocksActivity, so this
            // fragment must be hosted there or the cast throws ClassCastException. Its API client
            // clears the session, and the LOGOUT broadcast returns to the splash screen.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.logout))
                    .setMessage(R.string.areyousurelogout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((MyLocksActivity) getActivity()).requestLogout();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();

        }
    }
}
