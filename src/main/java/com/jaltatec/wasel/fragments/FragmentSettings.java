/*
 * Settings screen with a general tab and an advanced tab, switched by a radio group that shows one
 * layout and hides the other. Each general checkbox writes its preference through PrefUtils or the
 * default SharedPreferences as soon as it is toggled. The advanced tab lists server rows from
 * ParentServerTable through an AddressesAdapter cursor, with footer views for adding a server,
 * applying changes, or a warning when advanced mode is off. onStart saves a snapshot of the server
 * table and onStop writes it back, so server edits survive leaving the screen only after "apply
 * changes" or a confirmed reset. Turning advanced mode off while custom servers exist asks for
 * confirmation before the list is reset to the single default address.
 */
package com.jaltatec.wasel.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jaltatec.wasel.MainActivity;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.adapters.AddressesAdapter;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.interfaces.IAdvancedSettingsObserver;
import com.jaltatec.wasel.pojo.RootServer;
import com.jaltatec.wasel.tasks.FlushUserFromServerTask;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

import java.util.List;

/**
 * The class implements two onCheckedChanged overloads: the RadioGroup one switches tabs, and the
 * CompoundButton one handles the checkboxes.
 */
public class FragmentSettings extends Fragment implements RadioGroup.OnCheckedChangeListener,
                                                    CompoundButton.OnCheckedChangeListener,
                                                    View.OnClickListener,
                                                    IAdvancedSettingsObserver {

    private RadioGroup mTabs;
    private View mGeneralView;
    private View mAdvancedView;

    private LayoutInflater mInflater;

    private ListView mServersList;

    /**
     * The warning footer is shown only while advanced mode is off, and mFooterAddItem is the
     * address input row inserted by the add-server button.
     */
    private View mFooterViewWarn;
    private View mFooterView;
    private View mFooterAddItem;

    private AddressesAdapter mAdapter;
    
    private Button mAddServer;
    private Button mApplyChanges;
    private View mSaveServerButton;
    private EditText mAddServerName;

    /**
     * Server table as it was at onStart; null means the current table is kept when the fragment
     * stops.
     */
    private List<RootServer> mTmpRootServers;
    private CheckBox cbAdvancedSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is only inflated here. All wiring is done in onStart, so it runs again on
        // every restart.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onStart() {
        // Snapshot of the server table, restored in onStop so edits made here are dropped unless
        // "apply changes" clears this field; a confirmed reset to defaults takes it anew.
        mTmpRootServers = ParentServerTable.getInstance().getServers(getActivity());

        mGeneralView  = getView().findViewById(R.id.settings_general_layout);
        mAdvancedView = getView().findViewById(R.id.settings_advanced_layout);

        mTabs = getView().findViewById(R.id.settings);
        mTabs.setOnCheckedChangeListener(this);
        // The listener is attached before check, so a selection change made here goes through
        // onCheckedChanged and its colours.
        mTabs.check(R.id.settings_general);

        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cbAdvancedSettings= getView().findViewById(R.id.enable_xml_feed);

        mServersList = getView().findViewById(R.id.servers_list);
        // A restart keeps the list, so the footers of the last start are removed before new ones.
        if(mFooterViewWarn != null) mServersList.removeFooterView(mFooterViewWarn);
        if(mFooterAddItem != null) mServersList.removeFooterView(mFooterAddItem);
        mFooterViewWarn = mInflater.inflate(R.layout.warning_footer, null, false);
        mFooterAddItem = mInflater.inflate(R.layout.server_list_footer_additem, null, false);
        mSaveServerButton = mFooterAddItem.findViewById(R.id.save);
        mAddServerName = mFooterAddItem.findViewById(R.id.address);
        mSaveServerButton.setOnClickListener(this);
        // The adapter is built before the checkbox listener is attached. Because setChecked then
        // runs with the listener in place, onSwitchAdvancedSettingsState runs if the box's current
        // state differs from the stored flag.
        initAddressesAdapter(PrefUtils.isActiveAdvancedSettings(getActivity()));
        cbAdvancedSettings.setOnCheckedChangeListener(this);
        cbAdvancedSettings.setChecked(PrefUtils.isActiveAdvancedSettings(getActivity()));

        // The general layout is shown at each start, whichever tab the group last held.
        mGeneralView.setVisibility(View.VISIBLE);
        mAdvancedView.setVisibility(View.GONE);

        CheckBox automaticallyConnect = getView().findViewById(R.id.auto_connect);
        automaticallyConnect.setChecked(PrefUtils.isAutomaticallyConnect(getActivity()));
        automaticallyConnect.setOnCheckedChangeListener(this);

        CheckBox runAtSystemStartup = getView().findViewById(R.id.autostart);
        runAtSystemStartup.setChecked(PrefUtils.isRunStartup(getActivity()));
        runAtSystemStartup.setOnCheckedChangeListener(this);

        CheckBox reconnectAutomatically = getView().findViewById(R.id.auto_reconnect);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read directly under the key "netchangereconnect", the same key written in
        // onCheckedChanged.
        reconnectAutomatically.setChecked(prefs.getBoolean("netchangereconnect", false));
        reconnectAutomatically.setOnCheckedChangeListener(this);

        CheckBox autoServerSelection = getView().findViewById(R.id.auto_server_selection);
        autoServerSelection.setChecked(PrefUtils.isAutoServerSelection(getActivity()));
        autoServerSelection.setOnCheckedChangeListener(this);

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restore the server list captured in onStart unless the changes were applied
        if(mTmpRootServers != null) {
            // Clearing and re-inserting the snapshot drops any server added, deleted or toggled
            // since onStart.
            ParentServerTable.getInstance().clean(getActivity());
            ParentServerTable.getInstance().insertList(getActivity(), mTmpRootServers);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Resources res = getResources();
        // Tab text colours: the selected tab gets the selected colour and the other tab the
        // unselected one.
        int colorSelected = res.getColor(R.color.settings_tab_selected_text_color);
        int colorUnselected = res.getColor(R.color.settings_tab_unselected_text_color);

        if(checkedId == R.id.settings_general) {
            mGeneralView.setVisibility(View.VISIBLE);
            mAdvancedView.setVisibility(View.GONE);

            ((RadioButton) getView().findViewById(R.id.settings_general)).setTextColor(colorSelected);
            ((RadioButton) getView().findViewById(R.id.settings_advanced)).setTextColor(colorUnselected);
        } else if (checkedId == R.id.settings_advanced) {
            mGeneralView.setVisibility(View.GONE);
            mAdvancedView.setVisibility(View.VISIBLE);

            ((RadioButton) getView().findViewById(R.id.settings_general)).setTextColor(colorUnselected);
            ((RadioButton) getView().findViewById(R.id.settings_advanced)).setTextColor(colorSelected);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int checkedId = buttonView.getId();

        // Each box writes its own preference immediately, independent of "apply changes".
        if (checkedId == R.id.enable_xml_feed) {
            onSwitchAdvancedSettingsState(isChecked);

        } else if (checkedId == R.id.auto_connect) {
            PrefUtils.setAutomaticallyConnect(getActivity(), isChecked);

        } else if (checkedId == R.id.autostart) {
            PrefUtils.setRunSturtup(getActivity(), isChecked);

        } else if (checkedId == R.id.auto_reconnect) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // commit writes synchronously before returning.
            prefs.edit().putBoolean("netchangereconnect", isChecked).commit();

        } else if (checkedId == R.id.auto_server_selection) {
            PrefUtils.setAutoServerSelection(getActivity(), isChecked);
        }
    }

    private void onSwitchAdvancedSettingsState(boolean isChecked) {
        // Unchecking skips the dialog only when the table holds exactly one server and getAddress
        // returns the default URL. For example, two servers, or one custom address, bring up the
        // reset dialog.
        if (!isChecked) {
            int serversCount            = ParentServerTable.getInstance().getServers(getActivity()).size();
            String primaryServerAddress = ParentServerTable.getInstance().getAddress(getActivity());

            if (serversCount == 1 && primaryServerAddress.equals(Settings.getUrlDefault())) {
                PrefUtils.setIsAdvancedSettings(getActivity(), false);
                initAddressesAdapter(false);
            }
            else {
                showResetDefaultSettingsDialog();
            }
        }
        else {
            PrefUtils.setIsAdvancedSettings(getActivity(), true);
            initAddressesAdapter(true);
        }
    }

    private void showResetDefaultSettingsDialog() {
        (new AlertDialog.Builder(getActivity())).setTitle(getString(R.string.dialog_title_switch_advanced_settings_state))
                                                .setMessage(getString(R.string.dialog_message_switch_advanced_settings_state))
                                                .setNegativeButton(R.string.cancel, mOnAdvancedSettingsCancelClick)
                                                .setPositiveButton(R.string.ok, mOnAdvancedSettingsOKClick)
                                                .show();
    }

    /**
     * Cancel re-checks the box, which fires onCheckedChanged and then
     * onSwitchAdvancedSettingsState(true), storing the flag as on and rebuilding the enabled
     * footer.
     */
    private DialogInterface.OnClickListener mOnAdvancedSettingsCancelClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            cbAdvancedSettings.setChecked(true);
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener mOnAdvancedSettingsOKClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetDefaults();
            dialog.dismiss();
        }
    };

    /**
     * Leaves the table with exactly one row, the default URL, and shows the disabled footer
     * variant.
     */
    private void resetDefaults() {
        ParentServerTable             table     = ParentServerTable.getInstance();
        String                        autoUrl   = Settings.getUrlDefault();

        table.clean(getActivity());
        table.insert(getActivity(), autoUrl);

        initAddressesAdapter(false);
        PrefUtils.setIsAdvancedSettings(getActivity(), false);
        // The confirmed reset is what onStop keeps, as the advanced flag is already stored off.
        mTmpRootServers = table.getServers(getActivity());
    }

    /**
     * Each call removes the previous main footer and inflates the enabled or disabled variant.
     * Only the enabled variant has add and apply buttons to wire.
     */
    private void initAddressesAdapter(boolean isChecked) {
        if(mFooterView != null) mServersList.removeFooterView(mFooterView);
        mFooterView = mInflater.inflate(isChecked ? R.layout.servers_list_footer : R.layout.servers_list_footer_disabled, null, false);

        if(isChecked) {
            mAddServer = mFooterView.findViewById(R.id.addserver);
            mAddServer.setOnClickListener(this);
            mApplyChanges = mFooterView.findViewById(R.id.applychanges);
            mApplyChanges.setOnClickListener(this);
        }

        mServersList.addFooterView(mFooterView);

        // In advanced mode the warning footer is removed; otherwise it is added under the main
        // footer.
        if(isChecked) {
            mServersList.removeFooterView(mFooterViewWarn);
        } else {
            mServersList.addFooterView(mFooterViewWarn);
        }
        mServersList.setFooterDividersEnabled(true);

        // A new cursor is queried from the table on every call.
        Cursor cursor = ParentServerTable.getInstance().getCursor(getActivity());
        if(mAdapter == null) {
            // An adapter is created only when the cursor has rows. An empty table leaves the list
            // without an adapter and mAdapter null, so a later call tries again.
            if(cursor != null && cursor.moveToFirst()) {
                mAdapter = new AddressesAdapter(getActivity(), cursor, listsItemListener, this);
                mServersList.setAdapter(mAdapter);
            } else {
                mServersList.setAdapter(null);
            }
        } else {
            if(cursor.moveToFirst()) {
                mAdapter.changeCursor(cursor);
                mAdapter.notifyDataSetChanged();
                mServersList.setAdapter(mAdapter);
            } else {
                mServersList.setAdapter(null);
            }
        }
    }

    @Override
    public void onSettingsChanged() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Both footers are removed and re-added so that the input row sits above the main footer,
        // since footers appear in the order they are added.
        if(id == R.id.addserver) {
            mServersList.removeFooterView(mFooterView);
            mServersList.removeFooterView(mFooterAddItem);
            mServersList.addFooterView(mFooterAddItem);
            mServersList.addFooterView(mFooterView);
        } else if(id == R.id.applychanges) {
            // Nulling the snapshot makes onStop keep the edited table.
            mTmpRootServers = null;

            // The username is read for the flush task before removeUsername runs, so this order
            // matters. After that, the password and session are cleared, the user is marked
            // inactive and the menu switches to sign-in.
            new FlushUserFromServerTask(getActivity()).execute(PrefUtils.getUsername(getActivity()));
            PrefUtils.removePassword(getActivity());
            PrefUtils.removeSessionID(getActivity());
            PrefUtils.removeUsername(getActivity());
            PrefUtils.setUserActive(getActivity(), false);

            ((MainActivity)getActivity()).getMenu().check(R.id.signIn);

        } else if(id == R.id.save) {
            // The typed text is inserted as-is; no format check is made here.
            ParentServerTable.getInstance().insert(getActivity(), mAddServerName.getText().toString());

            if(mAdapter == null) {
                Cursor cursor = ParentServerTable.getInstance().getCursor(getActivity());
                if(cursor != null && cursor.moveToFirst()) {
                    mAdapter = new AddressesAdapter(getActivity(), cursor, listsItemListener, this);
                    mServersList.setAdapter(mAdapter);
                } else {
                    mServersList.setAdapter(null);
                }
            } else {
                mAdapter.changeCursor(ParentServerTable.getInstance().getCursor(getActivity()));
            }
            // The input row is hidden again once the address is saved.
            mServersList.removeFooterView(mFooterAddItem);
        }
    }

    /**
     * Row buttons carry the row key as an Integer view tag. mAdapter exists whenever rows are
     * shown, so each action updates or deletes that row and then swaps in a fresh cursor.
     */
    private View.OnClickListener listsItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if(id == R.id.check) {
                ParentServerTable.getInstance().updateState(getActivity(), (Integer) v.getTag());
                Cursor cursor = ParentServerTable.getInstance().getCursor(getActivity());
                mAdapter.changeCursor(cursor);

            } else if(id == R.id.delete) {
                ParentServerTable.getInstance().delete(getActivity(), (Integer)v.getTag());
                Cursor cursor = ParentServerTable.getInstance().getCursor(getActivity());
                mAdapter.changeCursor(cursor);
            }
        }
    };
}
