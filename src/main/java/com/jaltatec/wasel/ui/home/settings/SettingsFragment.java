/*
 * Shows the custom connection settings screen, fills it from PrefUtils and writes every control
 * back on Save before returning to the connection screen. onCreate loads the string arrays behind
 * the spinners, and onViewCreated binds views, adapters and listeners before it calls
 * setupSettingsFromPrefs, so restored values pass through the same listeners as user input.
 * onItemSelected links the spinners: a port preset fills the port field, connection type and
 * driver, and the protocol and transport choices show or hide the matching panels. The tunnel and
 * advanced switches turn each other off and enable their own controls. The Smoke V2 debug fields
 * are looked up, restored and saved only while App.SMOKE_V2_SETTINGS_ENABLED is set.
 */
package com.jaltatec.wasel.ui.home.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.managers.ExcludedIpsManager;
import com.jaltatec.wasel.ui.home.BaseFragment;
import com.jaltatec.wasel.ui.home.Options;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.ui.home.connect.ConnectionViewModel;
import com.jaltatec.wasel.ui.home.excluded_routes.IpDialog;
import com.jaltatec.wasel.uni_prefs.AppPreferencesSource;
import com.jaltatec.wasel.utils.PrefUtils;
import com.suke.widget.SwitchButton;

import java.util.Random;

/**
 * The fragment is the focus listener of the port field and the single item-selected listener of
 * every spinner, so onItemSelected must tell its callers apart by view id.
 */
public class SettingsFragment extends BaseFragment implements View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {
    public static final String TAG = "SettingsFragment";

    /**
     * Filled by a port preset or by hand; if it is blank on Save, a random port from
     * MIN_RANDOM_PORT to MAX_RANDOM_PORT is stored instead.
     */
    private EditText etRemotePort;
    /**
     * If it is blank on Save, the stored timeout becomes "10".
     */
    private EditText etConnectionLostTimeout;
    private Spinner spinnerCommVpnPorts;
    private Spinner spinnerDriver;
    private Spinner spinnerConnType;
    private Spinner spinnerRemoteSshPort;
    private Spinner spinnerTypeConnection;
    private Spinner spinnerTransportType;
    private Spinner spinnerTransportTypeV2;
    /**
     * This spinner and the Smoke V2 fields and switches below stay null unless
     * App.SMOKE_V2_SETTINGS_ENABLED is set, so any new use of them must check the same flag.
     */
    private Spinner spinnerSmokeV2PortsConfig;
    private Spinner spinnerHopeType;
    private SwitchButton chbTunnel;
    private SwitchButton cbAdvancedSettings;
    private SwitchButton cbFragmentation;
    private SwitchButton cbTcpTrick;
    private SwitchButton cbAllowLAN;
    private SwitchButton cbSmoke2HopEnabled;
    private SwitchButton cbSmoke2Verbose;
    private SwitchButton cbSmoke2AutoRestart;
    /**
     * Hidden or made invisible when a Smoke protocol is picked in spinnerTypeConnection.
     */
    private View sshRemotePortView;
    private View smokeSettingsView;
    private View smokeV2DebugConfigs;
    private EditText etSmoke2ConnectionAttempts;
    private EditText etSmoke2ConnectionTimeout;
    private EditText etSmoke2HopInterval;
    private EditText etSmoke2Mssfix;
    private EditText etSmoke2TunMtu;
    private EditText etSmoke2Txqueuelen;
    private EditText etSmoke2SimultaneousRequests;
    private View smokeV2SettingsView;

    private View fragmentationView;

    /**
     * Loaded in onCreate. Save stores the selected entry's text, not its index, and restoring
     * finds the index by comparing that text with these arrays, so the order and wording of the
     * array entries must stay stable.
     */
    private String [] commonVpnPorts;
    private String [] remoteSshPorts;
    private String [] drivers;
    private String [] connectionTypes;
    private String [] sshTypes;
    private String [] transports;
    private String [] hopTypes;
    private String [] smokeV2PortsConfig;

    private TextView tvExcludedIps;

    /**
     * Set when the port field gains focus and cleared by the first text change after that, so only
     * an edit the user starts switches the preset spinner to custom.
     */
    private boolean changedPortByHand;

    private ConnectionViewModel connectionViewModel;

    /**
     * Compared with the selected text of spinnerTypeConnection in saveClick and onItemSelected, so
     * they must match the entries of the connection_type_types array exactly.
     */
    private static final String SSH_PROTOCOL = "SSH";
    private static final String SMOKE_PROTOCOL = "OpenVPN";
    private static final String SMOKE_PROTOCOL_V2 = "SmokeV2";

    /**
     * Positions in the connection_types array, used when a port preset picks TCP or UDP.
     */
    private static final int CONNECTION_TYPE_UDP = 0;
    private static final int CONNECTION_TYPE_TCP = 1;

    /**
     * Position in the drivers array; every port preset selects it.
     */
    private static final int DRIVER_TUN = 0;

    /**
     * Port numbers that the presets in onItemSelected write into etRemotePort.
     */
    private static final int REMOTE_PORT_443 = 443;
    private static final int REMOTE_PORT_1194 = 1194;
    private static final int REMOTE_PORT_8292 = 8292;
    private static final int REMOTE_PORT_9001 = 9001;
    private static final int REMOTE_PORT_8080 = 8080;
    private static final int REMOTE_PORT_53 = 53;

    /**
     * Positions in the common_vpn_ports array, which must list its entries in this order. Position
     * 0 is custom: it is chosen after a manual port edit or a mismatched connection type, and
     * onItemSelected does nothing for it, so the port text stays as it is.
     */
    private static final int VPN_PORT_PORT_CUSTOM = 0;
    private static final int VPN_PORT_HTTPS_443_TCP = 1;
    private static final int VPN_PORT_OPEN_VPN_1194_UDP = 2;
    private static final int VPN_PORT_BLP3_8292_UDP = 3;
    private static final int VPN_PORT_EYEON_9001_UDP = 4;
    private static final int VPN_PORT_8080_TCP = 5;
    private static final int VPN_PORT_53_UDP = 6;

    private static final int LOCAL_PORT_2222 = 0;
    private static final int LOCAL_PORT_22 = 1;

    /**
     * Positions in spinnerTypeConnection. CUSTOM_PROTOCOL_SMOKE_V2 and CUSTOM_PROTOCOL_SSH are
     * both 0, and onItemSelected handles position 0 as SmokeV2.
     */
    private static final int CUSTOM_PROTOCOL_SMOKE = 1;
    private static final int CUSTOM_PROTOCOL_SMOKE_V2 = 0;
    private static final int CUSTOM_PROTOCOL_SSH = 0;

    /**
     * Positions in the transports array, which both transport spinners share. Hybrid is the
     * fallback when the stored value is missing or matches no entry.
     */
    private static final int TRANSPORT_UDP = 0;
    private static final int TRANSPORT_TCP = 1;
    private static final int TRANSPORT_HYBRID = 2;

    private static final int HOP_NONE = 0;
    private static final int HOP_IP_ONLY = 1;
    private static final int HOP_FULL = 2;

    /**
     * Positions in the ports_config array. Main-and-range is chosen when nothing is stored.
     */
    private static final int SMOKE2_CONFIG_PORT_MAIN_ONLY = 0;
    private static final int SMOKE2_CONFIG_PORT_RANGE_ONLY = 1;
    private static final int SMOKE2_CONFIG_PORT_DEFAULT_BOTH = 2;


    /**
     * Both bounds are inclusive in the random port chosen by saveClick.
     */
    private static final int MIN_RANDOM_PORT = 10001;
    private static final int MAX_RANDOM_PORT = 15000;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * The arrays are loaded here because onViewCreated, which runs later, needs them to build the
     * adapters and to match stored values.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commonVpnPorts = getResources().getStringArray(R.array.common_vpn_ports);
        drivers = getResources().getStringArray(R.array.drivers);
        connectionTypes = getResources().getStringArray(R.array.connection_types);
        remoteSshPorts = getResources().getStringArray(R.array.remote_ssh_ports);
        sshTypes = getResources().getStringArray(R.array.connection_type_types);
        transports = getResources().getStringArray(R.array.transports);
        hopTypes = getResources().getStringArray(R.array.hope_types);
        smokeV2PortsConfig = getResources().getStringArray(R.array.ports_config);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_connection_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ViewModelProviders.of(this) gives a model scoped to this fragment, and saveClick sends
        // the Smoke protocol updates to it.
        connectionViewModel = ViewModelProviders.of(this).get(ConnectionViewModel.class);
        view.findViewById(R.id.buttonSeeLogs).setOnClickListener(v -> openLogsScreen());
        sshRemotePortView = view.findViewById(R.id.sshRemotePortView);
        smokeSettingsView = view.findViewById(R.id.smokeSettingsView);
        smokeV2SettingsView = view.findViewById(R.id.smokeV2SettingsView);
        fragmentationView = view.findViewById(R.id.fragmentationView);
        spinnerCommVpnPorts = view.findViewById(R.id.spinner_custom_vpn_ports);
        spinnerDriver = view.findViewById(R.id.spinner_driver);
        spinnerConnType = view.findViewById(R.id.spinner_connection_type);
        spinnerRemoteSshPort = view.findViewById(R.id.spinner_remote_ssh_port);
        spinnerTypeConnection = view.findViewById(R.id.spinner_type_connection);
        spinnerTransportType = view.findViewById(R.id.spinner_transport_type);
        spinnerTransportTypeV2 = view.findViewById(R.id.spinner_transport_type_v2);
        spinnerHopeType = view.findViewById(R.id.spinner_hope_type);
        etConnectionLostTimeout = view.findViewById(R.id.et_connection_lost_timeout);
        etRemotePort = view.findViewById(R.id.et_remote_port);
        // A text change counts as a manual edit only when the focus listener has just raised the
        // flag. Setting the spinner to custom fires onItemSelected with position 0, which has no
        // preset branch, so the typed text is kept.
        etRemotePort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (changedPortByHand) {
                    changedPortByHand = false;
                    spinnerCommVpnPorts.setSelection(VPN_PORT_PORT_CUSTOM);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Without this listener changedPortByHand is never set, and a manual port would keep
        // showing a preset label it no longer matches.
        etRemotePort.setOnFocusChangeListener(this);
        tvExcludedIps = view.findViewById(R.id.tv_excluded_ips);
        // The label and the dialog share one manager over the app preferences, so refreshing the
        // label on close shows what the dialog changed.
        ExcludedIpsManager excludedIpsManager = new ExcludedIpsManager(new AppPreferencesSource(
                PrefUtils.getPreferences(getActivity())));
        updateExcludedIps(excludedIpsManager);
        IpDialog ipDialog = new IpDialog(getActivity(), excludedIpsManager);
        ipDialog.setCloseCallback(() -> updateExcludedIps(excludedIpsManager));
        view.findViewById(R.id.ll_excluded_ips).setOnClickListener(v -> ipDialog.show(getActivity(), false));
        // The switch listeners are attached before setupSettingsFromPrefs, so restoring the
        // switches also runs updateTunnelState and updateAdvancedState.
        chbTunnel = view.findViewById(R.id.tunnelSwitch);
        chbTunnel.setOnCheckedChangeListener((buttonView, isChecked) -> updateTunnelState(isChecked));
        cbAdvancedSettings = view.findViewById(R.id.advancedSwitch);
        cbAdvancedSettings.setOnCheckedChangeListener((buttonView, isChecked) -> updateAdvancedState(isChecked));
        cbFragmentation = view.findViewById(R.id.cb_fragmentation);
        cbTcpTrick = view.findViewById(R.id.cb_tcp_trick);
        cbAllowLAN = view.findViewById(R.id.cb_allow_local_lan);
        Button btnSave = view.findViewById(R.id.buttonSave);
        btnSave.setOnClickListener(v -> saveClick());
        Button btnCancel = view.findViewById(R.id.buttonCancel);
        btnCancel.setOnClickListener(v -> cancelClick());

        // Each spinner below follows the same pattern: the first-item layout draws the closed
        // spinner, the drop-down layout draws the list, and the fragment is the listener.
        ArrayAdapter<String> adapterPorts = new ArrayAdapter<>(getContext(), R.layout.row_spinner_settings_first_item, commonVpnPorts);
        // Specify the layout to use when the list of choices appears
        adapterPorts.setDropDownViewResource(R.layout.row_spinner_settings_item_drop_down);
        // Apply the adapter to the spinner
        spinnerCommVpnPorts.setAdapter(adapterPorts);
        spinnerCommVpnPorts.setOnItemSelectedListener(this);

        ArrayAdapter<String> adapterDrivers = new ArrayAdapter<>(getContext(), R.layout.row_spinner_settings_first_item, drivers);
        adapterDrivers.setDropDownViewResource(R.layout.row_spinner_settings_item_drop_down);
        spinnerDriver.setAdapter(adapterDrivers);
        spinnerDriver.setOnItemSelectedListener(this);

        ArrayAdapter<String> adapterConnTypes = new ArrayAdapter<>(getContext(), R.layout.row_spinner_settings_first_item, connectionTypes);
        adapterConnTypes.setDropDownViewResource(R.layout.row_spinner_settings_item_drop_down);
        spinnerConnType.setAdapter(adapterConnTypes);
        spinnerConnType.setOnItemSelectedListener(this);

        ArrayAdapter<String> adapterRemoteSshPorts = new ArrayAdapter<>(getContext(), R.layout.row_spinner_settings_first_item, remoteSshPorts);
        adapterRemoteSshPorts.setDropDownViewResource(R.layout.row_spinner_settings_item_drop_down);
        spinnerRemoteSshPort.setAdapter(adapterRemoteSshPorts);
        spinnerRemoteSshPort.setOnItemSelectedListener(this);

        ArrayAdapter<String> adapterSshType = new ArrayAdapter<>(getContext(), R.layout.row_spinner_settings_first_item, sshTypes);
        adapterSshType.setDropDownViewResource(R.layout.row_spinner_settings_item_drop_down);
        spinnerTypeConnection.setAdapter(adapterSshType);
        spinnerTypeConnection.setOnItemSelectedListener(this);

        ArrayAdapter<String> adapterTransport = new ArrayAdapter<>(getContext(), R.layout.row_spinner_settings_first_item, transports);
        adapterTransport.setDropDownViewResource(R.layout.row_spinner_settings_item_drop_down);
        spinnerTransportType.setAdapter(adapterTransport);
        spinnerTransportType.setOnItemSelectedListener(this);

        // Uses the same transports array as the first transport spinner, so the TRANSPORT_*
        // positions and the text matching in setupSettingsFromPrefs apply to both.
        ArrayAdapter<String> adapterTransportV2 = new ArrayAdapter<>(getContext(), R.layout.row_spinner_settings_first_item, transports);
        adapterTransportV2.setDropDownViewResource(R.layout.row_spinner_settings_item_drop_down);
        spinnerTransportTypeV2.setAdapter(adapterTransportV2);
        spinnerTransportTypeV2.setOnItemSelectedListener(this);

        ArrayAdapter<String> adapterHope = new ArrayAdapter<>(getContext(), R.layout.row_spinner_settings_first_item, hopTypes);
        adapterHope.setDropDownViewResource(R.layout.row_spinner_settings_item_drop_down);
        spinnerHopeType.setAdapter(adapterHope);
        spinnerHopeType.setOnItemSelectedListener(this);

        // The tunnel is on if any of the SSH, Smoke or SmokeV2 flags is set;
        // setupSettingsFromPrefs sets it again from the same test.
        if (!PrefUtils.isUseSSH(getContext()) && !PrefUtils.isUseSmoke(getContext()) && !PrefUtils.isUseSmokeV2(getContext()))
            chbTunnel.setChecked(false);
        else
            chbTunnel.setChecked(true);

        // These views are looked up only under the flag, so they stay null when it is off;
        // setupSmokeV2ConfigsFromPrefs and saveSmokeV2Configs are gated the same way.
        if (App.SMOKE_V2_SETTINGS_ENABLED) {
            smokeV2DebugConfigs = view.findViewById(R.id.ll_smoke2_debug_config);
            spinnerSmokeV2PortsConfig = view.findViewById(R.id.spinner_smoke2_ports_config);
            etSmoke2ConnectionAttempts = view.findViewById(R.id.et_smoke2_connection_attempts);
            etSmoke2ConnectionTimeout = view.findViewById(R.id.et_smoke2_connection_timeout);
            etSmoke2HopInterval = view.findViewById(R.id.et_smoke2_hop_interval);
            etSmoke2Mssfix = view.findViewById(R.id.et_smoke2_mssfix);
            etSmoke2TunMtu = view.findViewById(R.id.et_smoke2_tun_mtu);
            etSmoke2Txqueuelen = view.findViewById(R.id.et_smoke2_txqueuelen);
            etSmoke2SimultaneousRequests = view.findViewById(R.id.et_smoke2_simultaneous_requests);
            cbSmoke2HopEnabled = view.findViewById(R.id.sw_smoke2_hop_enabled);
            cbSmoke2Verbose = view.findViewById(R.id.sw_smoke2_verbose);
            cbSmoke2AutoRestart = view.findViewById(R.id.sw_smoke2_auto_restart);

            ArrayAdapter<String> smokeV2PortsConfigAdapter = new ArrayAdapter<>(getContext(), R.layout.row_spinner_settings_first_item, smokeV2PortsConfig);
            smokeV2PortsConfigAdapter.setDropDownViewResource(R.layout.row_spinner_settings_item_drop_down);
            spinnerSmokeV2PortsConfig.setAdapter(smokeV2PortsConfigAdapter);
            spinnerSmokeV2PortsConfig.setOnItemSelectedListener(this);
        }

        // Runs last, once every view, adapter and listener exists, because restoring values calls
        // setSelection and setChecked on all of them.
        setupSettingsFromPrefs();
    }

    /**
     * Shows the placeholder string when the list is empty, the single entry when there is one, and
     * otherwise the first two entries followed by ", ..."; for example, with three addresses A, B
     * and C the label reads "A, B, ...".
     */
    private void updateExcludedIps(ExcludedIpsManager ipsManager) {
        int size = ipsManager.getAllExcludedIps().size();
        if (size == 0) tvExcludedIps.setText(R.string.excludeIpAddresses);
        else if (size == 1) tvExcludedIps.setText(ipsManager.getAllExcludedIps().get(0));
        else tvExcludedIps.setText(ipsManager.getAllExcludedIps().get(0) + ", " +
                ipsManager.getAllExcludedIps().get(1) + ", ...");
    }

    /**
     * Does nothing when getHomeInterface() returns null, for example when the fragment has no host
     * to navigate with.
     */
    private void openLogsScreen() {
        if (getHomeInterface() != null) {
            getHomeInterface().openScreen(LogsFragment.newInstance(), LogsFragment.TAG, Options.ofReplace(false));
        }
    }

    @Override
    public boolean isTopLevel() {
        return true;
    }

    /**
     * Advanced settings and the tunnel are kept mutually exclusive: turning one on turns the other
     * off. A switch calls its listener at the end of its animation, so the listener of the switch
     * turned off here runs after this method.
     */
    private void updateAdvancedState(boolean isChecked) {
        if (isChecked)
            chbTunnel.setChecked(false);
        spinnerCommVpnPorts.setEnabled(isChecked);
        spinnerDriver.setEnabled(isChecked);
        spinnerConnType.setEnabled(isChecked);
        // The port field serves both modes, so it stays enabled while either switch is on and is
        // disabled only when both are off.
        etRemotePort.setEnabled(isChecked || chbTunnel.isChecked());
    }

    /**
     * Runs after updateAdvancedState when advanced settings turned the tunnel off, so the port
     * field stays enabled while advanced settings are on. Turning the tunnel on unchecks advanced
     * settings, whose listener then runs last and keeps the port field enabled for the tunnel.
     */
    private void updateTunnelState(boolean isChecked) {
        if (isChecked)
            cbAdvancedSettings.setChecked(false);
        // These are the controls of tunnel mode. The fragmentation and allow-LAN switches are
        // enabled or disabled by neither this method nor updateAdvancedState.
        spinnerRemoteSshPort.setEnabled(isChecked);
        spinnerTypeConnection.setEnabled(isChecked);
        spinnerHopeType.setEnabled(isChecked);
        spinnerTransportType.setEnabled(isChecked);
        spinnerTransportTypeV2.setEnabled(isChecked);
        etConnectionLostTimeout.setEnabled(isChecked);
        etRemotePort.setEnabled(isChecked || cbAdvancedSettings.isChecked());
        cbTcpTrick.setEnabled(isChecked);
    }

    /**
     * Restores the switches first and the spinners and fields after them. Each spinner chain
     * compares the stored text with its array in order and selects the first match; with no match
     * the spinner keeps its current position, which is 0 on a new adapter, unless a fallback is
     * given.
     */
    private void setupSettingsFromPrefs(){
        boolean isChecked = PrefUtils.isUseSSH(getContext()) || PrefUtils.isUseSmoke(getContext()) || PrefUtils.isUseSmokeV2(getContext());
        chbTunnel.setChecked(isChecked);
        cbAdvancedSettings.setChecked(PrefUtils.isCustomSettingsUseAdvanced(getContext()));
        // Also called directly, so the enabled states follow the stored value without waiting for
        // the switch listener.
        updateAdvancedState(PrefUtils.isCustomSettingsUseAdvanced(getContext()));
        // For example, a stored value equal to commonVpnPorts[2] selects position 2, and
        // onItemSelected then fills the port field, connection type and driver from that preset.
        if(PrefUtils.getSettingCommonVpnPort(getContext()) != null) {
            if (PrefUtils.getSettingCommonVpnPort(getContext()).equals(commonVpnPorts[0]))
                spinnerCommVpnPorts.setSelection(0);
            else if (PrefUtils.getSettingCommonVpnPort(getContext()).equals(commonVpnPorts[1]))
                spinnerCommVpnPorts.setSelection(1);
            else if (PrefUtils.getSettingCommonVpnPort(getContext()).equals(commonVpnPorts[2]))
                spinnerCommVpnPorts.setSelection(2);
            else if (PrefUtils.getSettingCommonVpnPort(getContext()).equals(commonVpnPorts[3]))
                spinnerCommVpnPorts.setSelection(3);
            else if (PrefUtils.getSettingCommonVpnPort(getContext()).equals(commonVpnPorts[4]))
                spinnerCommVpnPorts.setSelection(4);
            else if  (PrefUtils.getSettingCommonVpnPort(getContext()).equals(commonVpnPorts[5]))
                spinnerCommVpnPorts.setSelection(5);
            else if  (PrefUtils.getSettingCommonVpnPort(getContext()).equals(commonVpnPorts[6]))
                spinnerCommVpnPorts.setSelection(6);
        }

        // Only the first driver entry is matched; any other stored value leaves the spinner at its
        // current position.
        if(PrefUtils.getSettingDriver(getContext()) != null)
            if(PrefUtils.getSettingDriver(getContext()).equals(drivers[0]))
                spinnerDriver.setSelection(0);

        if(PrefUtils.getSettingConnectionType(getContext()) != null) {
            if (PrefUtils.getSettingConnectionType(getContext()).equals(connectionTypes[0]))
                spinnerConnType.setSelection(0);
            else if (PrefUtils.getSettingConnectionType(getContext()).equals(connectionTypes[1]))
                spinnerConnType.setSelection(1);
        }

        if(PrefUtils.getSettingRemoteShhPort(getContext()) != null) {
            if (PrefUtils.getSettingRemoteShhPort(getContext()).equals(remoteSshPorts[0]))
                spinnerRemoteSshPort.setSelection(0);
            else if (PrefUtils.getSettingRemoteShhPort(getContext()).equals(remoteSshPorts[1]))
                spinnerRemoteSshPort.setSelection(1);
        }

        // Smoke selects position 1 and SmokeV2 position 0. If neither flag is set, the spinner is
        // left as it is.
        if(PrefUtils.isUseSmoke(getContext()))
            spinnerTypeConnection.setSelection(CUSTOM_PROTOCOL_SMOKE);
        else if(PrefUtils.isUseSmokeV2(getContext()))
            spinnerTypeConnection.setSelection(CUSTOM_PROTOCOL_SMOKE_V2);

        // The stored port text is set after the preset selection, so the field shows the saved
        // port.
        if(PrefUtils.getSettingRemotePort(getContext()) != null)
            etRemotePort.setText(PrefUtils.getSettingRemotePort(getContext()));

        cbFragmentation.setChecked(PrefUtils.isFragmentation(getContext()));

        // A missing value or text matching no entry falls back to hybrid; for example, a null
        // stored value selects position 2.
        if(PrefUtils.getSettingTransportType(getContext())!= null){
            if (PrefUtils.getSettingTransportType(getContext()).equals(transports[0]))
                spinnerTransportType.setSelection(0);
            else if (PrefUtils.getSettingTransportType(getContext()).equals(transports[1]))
                spinnerTransportType.setSelection(1);
            else if (PrefUtils.getSettingTransportType(getContext()).equals(transports[2]))
                spinnerTransportType.setSelection(2);
            else spinnerTransportType.setSelection(TRANSPORT_HYBRID);
        } else {
            spinnerTransportType.setSelection(TRANSPORT_HYBRID);
        }

        if(PrefUtils.getSettingTransportTypeV2(getContext())!= null){
            if (PrefUtils.getSettingTransportTypeV2(getContext()).equals(transports[0]))
                spinnerTransportTypeV2.setSelection(0);
            else if (PrefUtils.getSettingTransportTypeV2(getContext()).equals(transports[1]))
                spinnerTransportTypeV2.setSelection(1);
            else if (PrefUtils.getSettingTransportTypeV2(getContext()).equals(transports[2]))
                spinnerTransportTypeV2.setSelection(2);
            else spinnerTransportTypeV2.setSelection(TRANSPORT_HYBRID);
        } else {
            spinnerTransportTypeV2.setSelection(TRANSPORT_HYBRID);
        }

        if (PrefUtils.getConnectionLostTimeout(getContext()) != null) {
            etConnectionLostTimeout.setText(PrefUtils.getConnectionLostTimeout(getContext()));
        }

        // Both switches are restored straight from their stored booleans, with no further checks.
        cbTcpTrick.setChecked(PrefUtils.isTcpTrick(getContext()));
        cbAllowLAN.setChecked(PrefUtils.isAllowLocalLAN(getContext()));

        setupHopFunction();

        if (App.SMOKE_V2_SETTINGS_ENABLED) {
            setupSmokeV2ConfigsFromPrefs();
        }
    }

    /**
     * A stored hop value that matches none of the three entries leaves the spinner at its current
     * position.
     */
    private void setupHopFunction(){
        if(PrefUtils.getSettingHopFunction(getContext()) != null) {
            if (PrefUtils.getSettingHopFunction(getContext()).equals(hopTypes[0]))
                spinnerHopeType.setSelection(0);
            else if (PrefUtils.getSettingHopFunction(getContext()).equals(hopTypes[1]))
                spinnerHopeType.setSelection(1);
            else if (PrefUtils.getSettingHopFunction(getContext()).equals(hopTypes[2]))
                spinnerHopeType.setSelection(2);
        }
    }

    /**
     * Called only when App.SMOKE_V2_SETTINGS_ENABLED is set, because these views are looked up
     * only then. It also shows the debug panel.
     */
    private void setupSmokeV2ConfigsFromPrefs() {
        smokeV2DebugConfigs.setVisibility(View.VISIBLE);

        if (PrefUtils.getSmokeV2PortsConfig(getContext()) != null) {
            if (PrefUtils.getSmokeV2PortsConfig(getContext()).equals(smokeV2PortsConfig[0]))
                spinnerSmokeV2PortsConfig.setSelection(0);
            else if (PrefUtils.getSmokeV2PortsConfig(getContext()).equals(smokeV2PortsConfig[1]))
                spinnerSmokeV2PortsConfig.setSelection(1);
            else if (PrefUtils.getSmokeV2PortsConfig(getContext()).equals(smokeV2PortsConfig[2]))
                spinnerSmokeV2PortsConfig.setSelection(2);
        } else {
            // With no stored value the spinner shows main-and-range. A stored value that matches
            // no entry has no fallback and leaves the spinner where it is.
            spinnerSmokeV2PortsConfig.setSelection(SMOKE2_CONFIG_PORT_DEFAULT_BOTH);
        }

        // Each field is filled only when a value is stored; otherwise it keeps whatever the layout
        // gives it.
        if (PrefUtils.getSmokeV2ConnectionAttempts(getContext()) != null)
            etSmoke2ConnectionAttempts.setText(PrefUtils.getSmokeV2ConnectionAttempts(getContext()));

        if (PrefUtils.getSmokeV2ConnectionTimeout(getContext()) != null)
            etSmoke2ConnectionTimeout.setText(PrefUtils.getSmokeV2ConnectionTimeout(getContext()));

        if (PrefUtils.getSmokeV2ConnectionSimultaneousRequests(getContext()) != null)
            etSmoke2SimultaneousRequests.setText(PrefUtils.getSmokeV2ConnectionSimultaneousRequests(getContext()));

        if (PrefUtils.getSmokeV2HopInterval(getContext()) != null)
            etSmoke2HopInterval.setText(PrefUtils.getSmokeV2HopInterval(getContext()));

        if (PrefUtils.getSmokeV2Mssfix(getContext()) != null)
            etSmoke2Mssfix.setText(PrefUtils.getSmokeV2Mssfix(getContext()));

        if (PrefUtils.getSmokeV2TunMtu(getContext()) != null)
            etSmoke2TunMtu.setText(PrefUtils.getSmokeV2TunMtu(getContext()));

        if (PrefUtils.getSmokeV2Txqueuelen(getContext()) != null)
            etSmoke2Txqueuelen.setText(PrefUtils.getSmokeV2Txqueuelen(getContext()));

        cbSmoke2HopEnabled.setChecked(PrefUtils.isSmokeV2HopEnabled(getContext()));
        cbSmoke2Verbose.setChecked(PrefUtils.isSmokeV2Verbose(getContext()));
        cbSmoke2AutoRestart.setChecked(PrefUtils.isSmokeV2AutoRestart(getContext()));
    }

    /**
     * A field left blank is skipped and not written, so clearing a field on screen keeps the value
     * stored earlier. The spinner and the three switches are always written.
     */
    private void saveSmokeV2Configs() {
        PrefUtils.setSmokeV2PortsConfig(getContext(),
                spinnerSmokeV2PortsConfig.getSelectedItem().toString());

        String attempts = etSmoke2ConnectionAttempts.getText().toString().trim();
        if (!attempts.equals("")) {
            PrefUtils.setSmokeV2ConnectionAttempts(getContext(), attempts);
        }

        String timeout = etSmoke2ConnectionTimeout.getText().toString().trim();
        if (!timeout.equals("")) {
            PrefUtils.setSmokeV2ConnectionTimeout(getContext(), timeout);
        }

        String simultaneous = etSmoke2SimultaneousRequests.getText().toString().trim();
        if (!simultaneous.equals("")) {
            PrefUtils.setSmokeV2ConnectionSimultaneousRequests(getContext(), simultaneous);
        }

        String hop = etSmoke2HopInterval.getText().toString().trim();
        if (!hop.equals("")) {
            PrefUtils.setSmokeV2HopInterval(getContext(), hop);
        }

        String mssfix = etSmoke2Mssfix.getText().toString().trim();
        if (!mssfix.equals("")) {
            PrefUtils.setSmokeV2Mssfix(getContext(), mssfix);
        }

        String tunMtu = etSmoke2TunMtu.getText().toString().trim();
        if (!tunMtu.equals("")) {
            PrefUtils.setSmokeV2TunMtu(getContext(), tunMtu);
        }

        String txqueuelen = etSmoke2Txqueuelen.getText().toString().trim();
        if (!txqueuelen.equals("")) {
            PrefUtils.setSmokeV2Txqueuelen(getContext(), txqueuelen);
        }

        PrefUtils.setSmokeV2HopEnabled(getContext(), cbSmoke2HopEnabled.isChecked());
        PrefUtils.setSmokeV2Verbose(getContext(), cbSmoke2Verbose.isChecked());
        PrefUtils.setSmokeV2AutoRestart(getContext(), cbSmoke2AutoRestart.isChecked());
    }

    private void saveClick() {
        // Written before anything else, and whatever the field contents are.
        PrefUtils.setCustomSettingsWereSaved(getContext(), true);

        String remotePort = etRemotePort.getText().toString().trim();
        if(remotePort.equals("")){
            // nextInt(15000 - 10001 + 1) is nextInt(5000), which gives 0 to 4999; adding 10001
            // gives a port from 10001 to 15000.
            int randomPort = new Random().nextInt(MAX_RANDOM_PORT - MIN_RANDOM_PORT + 1) + MIN_RANDOM_PORT;
            PrefUtils.setSettingRemotePort(getContext(), String.valueOf(randomPort));
        } else {
            PrefUtils.setSettingRemotePort(getContext(), remotePort);
        }

        String connectionLostTimeout = etConnectionLostTimeout.getText().toString().trim();
        // A blank timeout is stored as the string "10"; any other text is stored as typed, without
        // checking that it is a number.
        if (connectionLostTimeout.equals("")) {
            PrefUtils.setConnectionLostTimeout(getContext(), "10");
        } else {
            PrefUtils.setConnectionLostTimeout(getContext(), connectionLostTimeout);
        }

        // Spinners are saved as the display text of the selected entry, which
        // setupSettingsFromPrefs later matches against the same arrays.
        PrefUtils.setSettingCommonVpnPort(getContext(), spinnerCommVpnPorts.getSelectedItem().toString());
        PrefUtils.setSettingDriver(getContext(), spinnerDriver.getSelectedItem().toString());
        PrefUtils.setSettingConnectionType(getContext(), spinnerConnType.getSelectedItem().toString());
        PrefUtils.setSettingRemoteSshPort(getContext(), spinnerRemoteSshPort.getSelectedItem().toString());
        PrefUtils.setSettingSshType(getContext(), spinnerTypeConnection.getSelectedItem().toString());
        PrefUtils.setCustomSettingsUseAdvanced(getContext(), cbAdvancedSettings.isChecked());
        PrefUtils.setFragmentation(getContext(), cbFragmentation.isChecked());
        PrefUtils.setSettingTransportType(getContext(), spinnerTransportType.getSelectedItem().toString());
        PrefUtils.setSettingTransportTypeV2(getContext(), spinnerTransportTypeV2.getSelectedItem().toString());
        PrefUtils.setSettingHopFunction(getContext(), spinnerHopeType.getSelectedItem().toString());
        PrefUtils.setTcpTrick(getContext(), cbTcpTrick.isChecked());
        PrefUtils.setAllowLocalLAN(getContext(), cbAllowLAN.isChecked());

        // With the tunnel on, the chosen protocol is passed to the view model by comparing the
        // selected text with SMOKE_PROTOCOL_V2 and SMOKE_PROTOCOL; any other text makes neither
        // call.
        if(chbTunnel.isChecked()) {
            if (spinnerTypeConnection.getSelectedItem().toString().equals(SMOKE_PROTOCOL_V2))
                connectionViewModel.updateSmokeV2(true);

            if (spinnerTypeConnection.getSelectedItem().toString().equals(SMOKE_PROTOCOL))
                connectionViewModel.updateSmoke(true);

        } else {
            // With the tunnel off, both Smoke flags are cleared in the preferences; the SSH flag
            // is not written here.
            PrefUtils.setUseSmoke(getContext(), false);
            PrefUtils.setUseSmokeV2(getContext(), false);
        }

        // The Smoke V2 fields are saved only under the same flag that created them, and every
        // preference is written before the toast and the move back to the connection screen.
        if (App.SMOKE_V2_SETTINGS_ENABLED) saveSmokeV2Configs();
        Toast.makeText(getContext(), getResources().getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
        cancelClick();
    }

    /**
     * Also reached from Cancel, where no preference is written, so unsaved edits on this screen
     * are dropped. Does nothing when getHomeInterface() returns null.
     */
    private void cancelClick() {
        if (getHomeInterface() != null) {
            getHomeInterface().openScreen(ConnectionFragment.newInstance(true),
                    ConnectionFragment.TAG, Options.of(true, true));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus raises the flag; losing focus leaves it as it was.
        if (v.getId() == R.id.et_remote_port && hasFocus) {
            changedPortByHand = true;
        }
    }

    /**
     * A single handler for every spinner, also fired for selections made in code, so a change to
     * one spinner here can start another pass through this method for the spinner it changes.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.spinner_custom_vpn_ports) {
            // Each preset writes its port and sets the connection type and driver. For example,
            // position 1 writes "443", selects TCP at position 1 and the driver at position 0. The
            // new connection type then goes back through the check below.
            if (position == VPN_PORT_HTTPS_443_TCP) {
                etRemotePort.setText(String.valueOf(REMOTE_PORT_443));
                spinnerConnType.setSelection(CONNECTION_TYPE_TCP);
                spinnerDriver.setSelection(DRIVER_TUN);
            }

            if (position == VPN_PORT_OPEN_VPN_1194_UDP) {
                etRemotePort.setText(String.valueOf(REMOTE_PORT_1194));
                spinnerConnType.setSelection(CONNECTION_TYPE_UDP);
                spinnerDriver.setSelection(DRIVER_TUN);
            }

            if (position == VPN_PORT_BLP3_8292_UDP) {
                etRemotePort.setText(String.valueOf(REMOTE_PORT_8292));
                spinnerConnType.setSelection(CONNECTION_TYPE_UDP);
                spinnerDriver.setSelection(DRIVER_TUN);
            }

            if (position == VPN_PORT_EYEON_9001_UDP) {
                etRemotePort.setText(String.valueOf(REMOTE_PORT_9001));
                spinnerConnType.setSelection(CONNECTION_TYPE_UDP);
                spinnerDriver.setSelection(DRIVER_TUN);
            }

            if (position == VPN_PORT_8080_TCP) {
                etRemotePort.setText(String.valueOf(REMOTE_PORT_8080));
                spinnerConnType.setSelection(CONNECTION_TYPE_TCP);
                spinnerDriver.setSelection(DRIVER_TUN);
            }

            if (position == VPN_PORT_53_UDP) {
                etRemotePort.setText(String.valueOf(REMOTE_PORT_53));
                spinnerConnType.setSelection(CONNECTION_TYPE_UDP);
                spinnerDriver.setSelection(DRIVER_TUN);
            }
        }
        // Keeps the preset only if its text ends with the text of the selected connection type.
        // For example, if the preset text ends in "TCP" and the user picks an entry that reads
        // "UDP", the preset falls back to custom at position 0.
        if (parent.getId() == R.id.spinner_connection_type) {
            if(!spinnerCommVpnPorts.getSelectedItem().toString().endsWith(spinnerConnType.getSelectedItem().toString())) {
                spinnerCommVpnPorts.setSelection(VPN_PORT_PORT_CUSTOM);
            }
        }

        // For the positions handled here, the matching settings panel is shown and the panels of
        // the other protocols are hidden.
        if (parent.getId() == R.id.spinner_type_connection) {
            // Smoke
            if (position == CUSTOM_PROTOCOL_SMOKE) {
                smokeV2SettingsView.setVisibility(View.GONE);
                // INVISIBLE keeps the SSH port row's space in the layout, while the other panels
                // use GONE.
                sshRemotePortView.setVisibility(View.INVISIBLE);
                smokeSettingsView.setVisibility(View.VISIBLE);

                // This branch reads the transport's text, compared without regard to case with
                // "UDP", while the transport branch below reads the position.
                if (spinnerTransportType.getSelectedItem().toString().equalsIgnoreCase("UDP")) {
                    fragmentationView.setVisibility(View.VISIBLE);
                } else {
                    fragmentationView.setVisibility(View.GONE);
                }
            }
            // SmokeV2
            if (position == CUSTOM_PROTOCOL_SMOKE_V2) {
                sshRemotePortView.setVisibility(View.GONE);
                smokeSettingsView.setVisibility(View.GONE);
                fragmentationView.setVisibility(View.GONE);
                smokeV2SettingsView.setVisibility(View.VISIBLE);
            }
        }

        // Acts only while the selected protocol text equals SMOKE_PROTOCOL, ignoring case; for any
        // other protocol a transport change leaves the fragmentation controls alone.
        if (parent.getId() == R.id.spinner_transport_type) {
            if(spinnerTypeConnection.getSelectedItem().toString().equalsIgnoreCase(SMOKE_PROTOCOL)) {
                if (position == TRANSPORT_UDP) {
                    // UDP restores the stored fragmentation value, so a toggle that was not saved
                    // is dropped when the transport changes.
                    cbFragmentation.setChecked(PrefUtils.isFragmentation(getContext()));
                    fragmentationView.setVisibility(View.VISIBLE);
                }

                if (position == TRANSPORT_TCP) {
                    // TCP and hybrid both uncheck and hide fragmentation, and Save then stores it
                    // as off.
                    cbFragmentation.setChecked(false);
                    fragmentationView.setVisibility(View.GONE);
                }

                if (position == TRANSPORT_HYBRID) {
                    cbFragmentation.setChecked(false);
                    fragmentationView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Nothing is done when a spinner loses its selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
