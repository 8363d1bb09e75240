/*
 * Drives the VPN connection screen by showing the server list, connection status, addresses and
 * elapsed time, and starting or stopping the VPN from button taps and bus events. onStart
 * registers with the Otto bus and posts SETUP, which this fragment receives itself; setup then
 * loads servers, pushes an initial view state and registers the broadcast receivers that onStop
 * removes. Connect requests go to VPNManager, which hands a profile back through onGetProfile for
 * the system VPN consent, and onActivityResult returns the chosen profile to the manager. Status
 * changes arrive as UpdateViewEvent and timer ticks as UpdateTimerEvent, and both repaint the
 * views that onCreateView bound.
 */
package com.jaltatec.wasel.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.adapters.AvailableServersAdapter;
import com.jaltatec.wasel.de.blinkt.openvpn.VpnProfile;
import com.jaltatec.wasel.managers.DialogManager;
import com.jaltatec.wasel.managers.VPNManager;
import com.jaltatec.wasel.pojo.Server;
import com.jaltatec.wasel.pojo.events.ConnectionEvent;
import com.jaltatec.wasel.pojo.events.UpdateTimerEvent;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.receivers.ConnectionStateReceiver;
import com.jaltatec.wasel.receivers.UpdateTimerReceiver;
import com.jaltatec.wasel.receivers.VPNThreadCommandReceiver;
import com.jaltatec.wasel.tasks.FlushUserFromServerTask;
import com.jaltatec.wasel.tasks.ObtainServerListTask;
import com.jaltatec.wasel.tasks.StartVPNConnectionTask;
import com.jaltatec.wasel.utils.CommonUtils;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.inject.Inject;

import timber.log.Timber;

@SuppressLint("DefaultLocale")
public class FragmentConnection extends Fragment implements View.OnClickListener {

    /**
     * Request code for the VPN consent activity; onActivityResult only handles results carrying
     * this code and passes any other to the superclass.
     */
    public static final int START_VPN_PROFILE = 70;
    public static final String ACTION_SERVICE_RESPONSE = Settings.getActionServiceResponse();
    public static final String ACTION_STOP_SERVICE = Settings.getActionStopService();
    /**
     * Intent key under which the profile travels both to the consent intent and through the direct
     * call to onActivityResult.
     */
    public static final String EXTRA_VPN_PROFILE = "vpn_proile";
    public static final String EXTRA_CONNECTION_STATUS = Settings.getExtraConnectionStatus();
    public static final String EXTRA_SERVICES_MESSAGE = "detailstatus";
    public static final String EXTRA_SERVICES_LEVEL = "status";
    public static final String EXTRA_DISCONNECT_STATUS = "service_disconnected";
    public static final String ACTION_RECONNECT = "action_reconnect";
    private final ArrayList<Server> mServers = new ArrayList<>();
    private TextView mAccStatus;
    private Spinner mSpinner;
    private AvailableServersAdapter mAdapter;
    private TextView mLocalIP;
    private View mConnect;
    private View mDisconnect;
    private TextView mInternetIP;
    private TextView mStatus;
    private TextView mSince;
    private TextView mConnectedType;
    private ImageButton mRefreshBtn;
    private CheckBox cbUseSSH;
    private UpdateTimerReceiver mUpdateTimeReceiver;
    /**
     * Registered in setup for the pause and resume actions; each match only writes a log line.
     */
    private BroadcastReceiver mVpnStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Settings.getActionPauseVpn())) {
                Timber.e("Pause vpn!");
            } else if (action.equals(Settings.getActionResumeVpn())) {
                Timber.e("Resume vpn!");
            }
        }
    };
    /**
     * Any broadcast with ACTION_RECONNECT starts a new connection attempt using the current
     * spinner selection.
     */
    private BroadcastReceiver mReconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connect();
        }
    };
    private BroadcastReceiver mVPNThreadCommandReceiver;
    private BroadcastReceiver mWifiStateReceiver;

    @Inject
    Bus mBus;

    @Inject
    DialogManager mDialogManager;

    @Inject
    VPNManager mVPNManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before anything below, since the next lines read mVPNManager.
        App.getInstance().component().inject(this);
        mVPNThreadCommandReceiver = new VPNThreadCommandReceiver();
        mWifiStateReceiver = new ConnectionStateReceiver();
        mUpdateTimeReceiver = new UpdateTimerReceiver();
        // When the manager has no connection status, any saved connected flag is reset to false so
        // the screen does not start out showing a connection.
        if (mVPNManager.getConnectionStatus() == null) {
            PrefUtils.setConnected(getActivity(), false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_connect, container, false);
        initViews(v);
        setupViews();
        return v;
    }

    @Override
    public void onStart() {
        // Only an attached fragment registers with the bus and triggers setup.
        if (isAdded()) {
            super.onStart();
            mBus.register(this);
            // Posted after register so this fragment's own onConnectionAction receives it and runs
            // setup.
            mBus.post(new ConnectionEvent(ConnectionEvent.ConnectionAction.SETUP));
        }
    }

    @Override
    public void onStop() {
        mBus.unregister(this);
        Activity activity = getActivity();
        if (activity != null) {
            // These unregistrations pair one for one with the registrations in setup, which runs
            // from the SETUP event posted in onStart.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mVPNThreadCommandReceiver);
            activity.unregisterReceiver(mUpdateTimeReceiver);
            activity.unregisterReceiver(mVpnStateReceiver);
            activity.unregisterReceiver(mWifiStateReceiver);
            activity.unregisterReceiver(mReconnectReceiver);
        }
        if (mUpdateTimeReceiver != null) {
            mUpdateTimeReceiver.releaseTimer();
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                // The consent activity returns no extras, so its result falls back to the profile
                // that launchVPN selected.
                VpnProfile profile = mVPNManager.getSelectedProfile();
                if (data != null && data.hasExtra(EXTRA_VPN_PROFILE)) {
                    profile = (VpnProfile) data.getSerializableExtra(EXTRA_VPN_PROFILE);
                }
                mVPNManager.onGotProfile(profile);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Declining the VPN consent closes the whole activity.
                getActivity().finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe
    public void onGetProfile(VpnProfile profile) {
        // prepare returns null when consent is already granted; the profile is then fed straight
        // into onActivityResult as an OK result, so both paths end in mVPNManager.onGotProfile.
        Intent intent = VpnService.prepare(getActivity());
        if (intent != null) {
            intent.putExtra(EXTRA_VPN_PROFILE, profile);
            try {
                // If no activity can handle the consent intent, the exception is dropped and no
                // profile reaches the manager.
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ignore) {
            }
        } else {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, new Intent().putExtra(EXTRA_VPN_PROFILE, profile));
        }
    }

    @Subscribe
    public void onPostMessage(String message) {
        if (isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setMessage(message);
            builder.create().show();
        }
    }

    @Subscribe
    public void onConnectionAction(ConnectionEvent e) {
        if (e.getConnectionAction() == ConnectionEvent.ConnectionAction.SETUP) {
            setup();
        } else if (e.getConnectionAction() == ConnectionEvent.ConnectionAction.CONNECT) {
            connect();
        } else if (e.getConnectionAction() == ConnectionEvent.ConnectionAction.DISCONNECT) {
            disconnect();
        }
    }

    @Subscribe
    public void onUpdateTimer(UpdateTimerEvent e) {
        // The event time is shown as hours, minutes and seconds, for example 01:05:09.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        mSince.setText(format.format(e.getTime()));
    }

    private void initViews(View root) {
        mStatus = root.findViewById(R.id.tvStatus);
        mSince = root.findViewById(R.id.tvConnectedSince);
        mAccStatus = root.findViewById(R.id.tvAccountStatus);
        mSpinner = root.findViewById(R.id.spinnerAvailableServers);
        mLocalIP = root.findViewById(R.id.tvLocalIp);
        mConnect = root.findViewById(R.id.tvConnectButton);
        mDisconnect = root.findViewById(R.id.tvDisconnectButton);
        mInternetIP = root.findViewById(R.id.tvInternetIp);
        mConnectedType = root.findViewById(R.id.tvConnectedType);
        mRefreshBtn = root.findViewById(R.id.btnRefresh);
        cbUseSSH = root.findViewById(R.id.cbUseSSH);
    }

    private void setupViews() {
        // A true account status shows the paid label, false the expired one.
        mAccStatus.setText(PrefUtils.getAccountStatus(getActivity()) ? R.string.accstatus_paid : R.string.accstatus_expired);
        mAdapter = new AvailableServersAdapter(getActivity(), android.R.layout.simple_spinner_item, mServers);
        mSpinner.setAdapter(mAdapter);
        mDisconnect.setOnClickListener(this);
        mConnect.setOnClickListener(this);
        mRefreshBtn.setClickable(true);
        mRefreshBtn.setOnClickListener(this);
        cbUseSSH.setChecked(PrefUtils.isUseSSH(getActivity()));
        // Changing the SSH choice saves it and reloads the server list; if a connection is up, the
        // task runs and the VPN is disconnected.
        cbUseSSH.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.setUseSSH(getActivity(), isChecked);
                refreshServersList();
                boolean isConnected = PrefUtils.isConnected(getActivity());
                if (isConnected) {
                    new FlushUserFromServerTask(getActivity()).execute();
                    disconnect();
                }
            }
        });
    }

    private void setup() {
        final Activity activity = getActivity();
        final boolean isConnected = PrefUtils.isConnected(activity);
        // Loads servers into mAdapter, which the spinner shows; refreshServersList runs the same
        // call.
        new ObtainServerListTask(activity, mAdapter).execute("true", String.valueOf(true));
        // Level 0 means connected; onConnected fills in addresses and protocol only for level 0,
        // and 4 is used for the disconnected state.
        int level = isConnected ? 0 : 4;
        String status = getString(isConnected ? R.string.state_connected : R.string.state_disconnected);
        mBus.post(new UpdateViewEvent(isConnected, level, status));
        // The VPN service sends its status as a local broadcast.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mVPNThreadCommandReceiver, new IntentFilter(Settings.getActionVpnStatus()));
        activity.registerReceiver(mUpdateTimeReceiver, new IntentFilter(ACTION_SERVICE_RESPONSE));
        IntentFilter vpnStateFilter = new IntentFilter();
        vpnStateFilter.addAction(Settings.getActionPauseVpn());
        vpnStateFilter.addAction(Settings.getActionResumeVpn());
        activity.registerReceiver(mVpnStateReceiver, vpnStateFilter);
        // Network connectivity changes go to ConnectionStateReceiver.
        activity.registerReceiver(mWifiStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        activity.registerReceiver(mReconnectReceiver, new IntentFilter(ACTION_RECONNECT));
        // When the run-now preference is set, the last used server is connected right away, with
        // the saved server name passed twice and the saved address once.
        if (PrefUtils.isRunAutomaticallyNow(activity)) {
            new StartVPNConnectionTask(activity).execute(new String[]{PrefUtils.getLastServerName(activity)}, new String[]{PrefUtils.getLastServerName(activity)}, new String[]{PrefUtils.getLastAddress(activity)});
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tvConnectButton) {
            connect();
        } else if (viewId == R.id.tvDisconnectButton) {
            disconnect();
        } else if (viewId == R.id.btnRefresh) {
            refreshServersList();
        }
    }

    private void refreshServersList() {
        new ObtainServerListTask(getActivity(), mAdapter).execute("true", String.valueOf(true));
    }

    private void disconnect() {
        Timber.d("OnClick fired - disconnected state");
        // As the current screens stop it: the service ends with the VPN, which is not reconnected.
        PrefUtils.setNeedDestroyNotification(getActivity(), true);
        App.getInstance().component().networkManager().forceStopVpnConnection(false);
        // Stops the connected-since timer at once, without waiting for a disconnected status
        // event.
        mUpdateTimeReceiver.releaseTimer();
    }

    private void connect() {
        // The server list stays null when the spinner has no selection, and VPNManager.connect
        // receives that null.
        String servers[] = null;
        // With manual selection only the selected server is sent; with automatic selection every
        // adapter entry is sent in adapter order, for example servers A, B and C give {"A", "B",
        // "C"}.
        if (!PrefUtils.isAutoServerSelection(getActivity())) {
            if (mSpinner.getSelectedItem() != null) {
                servers = new String[]{((Server)mSpinner.getSelectedItem()).getName()};
            }
        } else {
            if (mSpinner.getSelectedItem() != null) {
                servers = new String[mSpinner.getAdapter().getCount()];
                for (int i = 0; i < servers.length; i++) {
                    servers[i] = ((Server) mSpinner.getItemAtPosition(i)).getName();
                }
            }
        }
        mVPNManager.connect(servers, getActivity());
    }

    /**
     * The profile the connect task built goes to the VPN manager, which hands it back over the
     * bus (onGetProfile) to ask for the VPN consent before the VPN starts.
     */
    public void startVPN(VpnProfile profile, Context context) {
        mVPNManager.launchVPN(profile);
    }

    @Subscribe
    public void updateViews(final UpdateViewEvent e) {
        // Bus events may be posted off the main thread, so the view changes are moved onto the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (e.isConnected()) {
                    onConnected(e.getLevel());
                } else {
                    onDisconnected();
                }
                updateButtonsAndCheckBox(e.getStatus());
                mStatus.setText(e.getStatus());
            }
        });
    }

    /**
     * The status text is compared with the localized connected and disconnected strings; any other
     * text, such as an in-between state, hides both buttons and locks the SSH checkbox so neither
     * action can be started mid-change.
     */
    private void updateButtonsAndCheckBox(String status) {
        if (status.equals(getString(R.string.state_connected))) {
            cbUseSSH.setEnabled(true);
            mConnect.setVisibility(View.GONE);
            mDisconnect.setVisibility(View.VISIBLE);
        } else if (status.equals(getString(R.string.state_disconnected))) {
            cbUseSSH.setEnabled(true);
            mConnect.setVisibility(View.VISIBLE);
            mDisconnect.setVisibility(View.GONE);
        } else {
            cbUseSSH.setEnabled(false);
            mConnect.setVisibility(View.GONE);
            mDisconnect.setVisibility(View.GONE);
        }
    }

    private void onConnected(int level) {
        ActionBar actionBar = getActivity().getActionBar();
        // Any level other than 0 leaves the views unchanged.
        if (level == 0) {
            if (actionBar != null) {
                actionBar.setLogo(R.drawable.logo_online);
            }
            mStatus.setTextAppearance(getActivity(), R.style.MainTextStyle_Green);
            mLocalIP.setText(CommonUtils.getIPAddress(true));
            // Address and protocol come from the selected spinner server; with no selection they
            // fall back to the profile saved under the last server name.
            if (mSpinner.getSelectedItem() != null) {
                Server s = (Server) mSpinner.getSelectedItem();
                mInternetIP.setText(s.getAddress());
                // Locale.UK makes the upper-casing independent of the device locale, so "udp"
                // becomes "UDP".
                mConnectedType.setText(s.getProtocol().toUpperCase(Locale.UK));
            } else {
                VpnProfile last = mVPNManager.getProfileManager().getProfileByName(PrefUtils.getLastServerName(getActivity()));
                if (last != null) {
                    // mUseUdp true shows "UDP", false shows "TCP".
                    mConnectedType.setText(last.mUseUdp ? "udp".toUpperCase(Locale.UK) : "tcp".toUpperCase(Locale.UK));
                    mInternetIP.setText(last.mServerName);
                }
            }
        }
    }

    private void onDisconnected() {
        ActionBar actionBar = getActivity().getActionBar();
        // Stopping the timer first keeps late ticks from refilling mSince after it is cleared
        // below.
        mUpdateTimeReceiver.releaseTimer();
        if (actionBar != null) {
            actionBar.setLogo(R.drawable.logo_offline);
        }
        mStatus.setTextAppearance(getActivity(), R.style.MainTextStyle_Red);
        mLocalIP.setText("");
        mSince.setText("");
        mInternetIP.setText("");
        mConnectedType.setText("");
    }
}
