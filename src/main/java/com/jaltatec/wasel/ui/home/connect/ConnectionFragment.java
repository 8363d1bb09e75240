/*
 * Runs the main connect screen. It inflates the layout, wires each button and toggle either to
 * ConnectionViewModel or to the host through getHomeInterface(), and redraws itself from the
 * LiveData the view model publishes. Status updates go from getStatus() into showStatus. That
 * method either builds or reuses a StatusConnectionView inside statusHolder, or swaps in a
 * StatusExpiredView, and then syncs the main button and globe to the same ViewState. The last
 * CombinedStatus and the current status card are kept in fields so a recreated view can redraw the
 * same state. ServersViewModel events feed back into the flow: a smoke-v2 server load re-runs the
 * main button action, and readiness closes the smart-config progress dialog.
 */
package com.jaltatec.wasel.ui.home.connect;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.lifecycle.ViewModelProviders;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.pojo.Server;
import com.jaltatec.wasel.receivers.TimeCountService;
import com.jaltatec.wasel.services.BatterySavingModeService;
import com.jaltatec.wasel.ui.home.Action;
import com.jaltatec.wasel.ui.home.BaseFragment;
import com.jaltatec.wasel.ui.home.Options;
import com.jaltatec.wasel.ui.home.more.anchors.AnchorsFragment;
import com.jaltatec.wasel.ui.home.server_list.ServerListFragment;
import com.jaltatec.wasel.ui.home.server_list.ServersViewModel;
import com.jaltatec.wasel.ui.views.BatterySavingView;
import com.jaltatec.wasel.ui.views.GlobeImageView;
import com.jaltatec.wasel.ui.views.MainButtonView;
import com.jaltatec.wasel.ui.views.SmartConfigView;
import com.jaltatec.wasel.ui.views.StatusConnectionView;
import com.jaltatec.wasel.ui.views.StatusExpiredView;
import com.jaltatec.wasel.ui.views.StatusServerView;
import com.jaltatec.wasel.ui.views.ViewState;
import com.jaltatec.wasel.utils.ActionProvider;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.DialogUtils;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;
import com.jaltatec.wasel.utils.Utils;

import javax.inject.Inject;

import timber.log.Timber;

public class ConnectionFragment extends BaseFragment {

    /**
     * Argument key read in onCreate; when no arguments are set, showAds keeps its default of true.
     */
    private static final String ARG_SHOW_ADS = "show_ads";

    public static final String EXTRA_DISCONNECT_STATUS = "service_disconnected";
    /**
     * Resolved from Settings once, when the class is loaded.
     */
    public static final String EXTRA_CONNECTION_STATUS = Settings.getExtraConnectionStatus();
    public static final String TAG = "ConnectionFragment";

    /**
     * Set by the app component's inject call in the constructor, before any lifecycle callback
     * runs.
     */
    @Inject Bus mBus;

    private BatterySavingView batterySavingSwitch;
    private SmartConfigView smartConfigSwitch;
    private GlobeImageView globeStateView;
    private MainButtonView buttonMain;
    private ToggleButton sshToggle;
    private ToggleButton smokeToggle;
    private ToggleButton smokeV2Toggle;
    private StatusServerView serverStatusView;
    private FrameLayout statusHolder;

    /**
     * Created lazily by showSmartConfigDialog and reused afterwards; closed when ServersViewModel
     * reports ready.
     */
    private ProgressDialog mSmartConfigDialog;

    /**
     * Current status card inside statusHolder; null when no card is shown or an expired card is
     * shown, which is why the IP, timer and server observers null-check it.
     */
    private StatusConnectionView connectionView;

    private ConnectionViewModel viewModel;
    private ServersViewModel serversViewModel;
    /**
     * Last status drawn. The field lives on the fragment instance, not the view, so initViewModel
     * can redraw it after the view is recreated.
     */
    private ConnectionViewModel.CombinedStatus combinedStatus;

    /**
     * Only consulted in onStart, and there only when a delayed action was polled.
     */
    private boolean showAds = true;

    public ConnectionFragment() {
        App.getInstance().component().inject(this);
    }

    /**
     * The flag goes into the arguments Bundle so it survives the framework recreating the fragment
     * and is read back in onCreate.
     */
    public static ConnectionFragment newInstance(boolean showAds) {
        ConnectionFragment fragment = new ConnectionFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_ADS, showAds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showAds = getArguments().getBoolean(ARG_SHOW_ADS, showAds);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Posted so it runs after the view is attached. The free version starts TimeCountService
        // in its no-count mode; otherwise the service is stopped only if its static running flag
        // says it is up.
        view.post(() -> {
            if (PrefUtils.isFreeVersion(getActivity())) {
                TimeCountService.startNoCount(getActivity());
            } else {
                if (TimeCountService.isServiceRunning) {
                    TimeCountService.stopService(getActivity());
                }
            }
        });

        serverStatusView = view.findViewById(R.id.serverStatusView);
        serverStatusView.setOnClickListener(view1 -> openServersList());

        globeStateView = view.findViewById(R.id.globeStateView);

        buttonMain = view.findViewById(R.id.buttonMain);
        // The first tap also clears the home-first-run flag. Passing true marks a real user tap;
        // onMainButtonPressed and the smoke-v2 reload path pass false.
        buttonMain.setOnClickListener(view1 -> {
            if (PrefUtils.isHomeFirstRun(getContext())) {
                PrefUtils.setIsHomeFirstRun(getContext(), false);
            }
            viewModel.mainButtonClicked(getContext(), true);
        });

        sshToggle = view.findViewById(R.id.sshToggle);
        // ToggleButton has already flipped its checked state before onClick runs, so isChecked()
        // is the new value that is forwarded to the view model.
        sshToggle.setOnClickListener(view1 -> {
            boolean checked = sshToggle.isChecked();
            sshToggle.setChecked(checked);
            viewModel.updateSsh(checked);
        });

        smokeToggle = view.findViewById(R.id.smokeToggle);
        smokeToggle.setOnClickListener(view1 -> {
            boolean checked = smokeToggle.isChecked();
            smokeToggle.setChecked(checked);
            viewModel.updateSmoke(checked);
        });

        smokeV2Toggle = view.findViewById(R.id.smokeV2Toggle);
        // In the free version the flip is undone and the host gets SUBS_SMOKE_V2 instead, so the
        // view model never sees the change; otherwise the new value is forwarded.
        smokeV2Toggle.setOnClickListener(v -> {
            if (!PrefUtils.isFreeVersion(App.getAppContext())) {
                boolean checked = smokeV2Toggle.isChecked();
                smokeV2Toggle.setChecked(checked);
                viewModel.updateSmokeV2(checked);
            } else {
                smokeV2Toggle.setChecked(false);
                if (getHomeInterface() != null) {
                    getHomeInterface().onAction(Action.SUBS_SMOKE_V2);
                }
            }
        });

        batterySavingSwitch = view.findViewById(R.id.batterySavingSwitch);
        batterySavingSwitch.setOnStateChangeListener(this::updateBatterySaver);

        smartConfigSwitch = view.findViewById(R.id.smartConfigSwitch);
        // Does nothing when the default config is already active. While connecting or
        // disconnecting it only shows a wait alert. Otherwise it shows the progress dialog, resets
        // to default and fully reloads servers, and the dialog closes when
        // serversViewModel.getIsReady() emits.
        smartConfigSwitch.setOnClickListener(view1 -> {
            if (!smartConfigSwitch.isActive()) {
                if (combinedStatus != null && (combinedStatus.status.equals(ConnectionViewModel.Status.CONNECTING) || combinedStatus.status.equals(ConnectionViewModel.Status.DISCONNECTING))) {
                    ApplicationManager.showAlertDialog(getContext(), null, getString(R.string.please_wait_disconnect_process));
                } else {
                    showSmartConfigDialog();
                    viewModel.resetToDefault();
                    serversViewModel.fullReloadServers(false);
                }
            }
        });

        statusHolder = view.findViewById(R.id.statusHolder);

        ImageView buttonAnchors = view.findViewById(R.id.buttonAnchors);
        buttonAnchors.setOnClickListener(v -> openAnchorsScreen());

        initServersViewModel();
        initViewModel();
    }

    @Override
    public void onStart() {
        super.onStart();

        // poll removes the action queued under this TAG, so it is handled once. Because && binds
        // tighter than ||, prompts run when nothing was queued, or when the queued action is not
        // AFTER_BACK and showAds is true.
        ActionProvider.DelayedAction delayedAction = ActionProvider.getInstance().poll(TAG);

        // no delayed action, or not returning back with ads allowed
        if (delayedAction == null || !delayedAction.description.equals(ActionProvider.AFTER_BACK) && showAds) {
            if (PrefUtils.isFreeVersion(getContext())) {
                // free
                com.jaltatec.wasel.utils.Action decideAction = Utils.decideAction();
                // Exactly one prompt is chosen per start; any enum value without a case here shows
                // nothing.
                switch (decideAction) {
                    case ADS:
                        if (getHomeInterface() != null) {
                            getHomeInterface().onAction(Action.ADS);
                        }
                        break;
                    case SHARE:
                        showSharePopupDialog();
                        break;
                    case RATE:
                        showRatePopupDialog();
                        break;
                    case FREE_30_DAYS:
                        if (getHomeInterface() != null) {
                            getHomeInterface().onAction(Action.FREE_30_DAYS);
                        }
                        break;
                }
            } else {
                // pro
                com.jaltatec.wasel.utils.Action decideProShareRate = Utils.decideProShareRate();
                // A null result means no rate or share prompt this time.
                if (decideProShareRate != null) {
                    if (decideProShareRate == com.jaltatec.wasel.utils.Action.RATE) {
                        showRatePopupDialog();
                    } else if (decideProShareRate == com.jaltatec.wasel.utils.Action.SHARE) {
                        showSharePopupDialog();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause tells the host to cancel ads, whatever screen comes next.
        if (getHomeInterface() != null) {
            getHomeInterface().onAction(Action.ADS_CANCEL);
        }
    }

    @Override
    public boolean isTopLevel() {
        return true;
    }

    @Override
    public void onDestroyView() {
        // View models from ViewModelProviders.of(this) outlive the view, so they are told to
        // release per-view work here, on every view teardown.
        viewModel.onDestroy();
        serversViewModel.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onMainButtonPressed() {
        // false marks this as a non-tap trigger, unlike the main button's click listener.
        viewModel.mainButtonClicked(getContext(), false);
    }

    private void updateBatterySaver() {
        // Turning the saver off always succeeds. Turning it on is refused while connected and only
        // shows a dialog, leaving the preference unchanged. The view model is updated in all three
        // branches.
        if (PrefUtils.isDisconnectEnabled(getContext())) {
            PrefUtils.setDisconnectEnabled(getContext(), false);
            batterySavingSwitch.updateState();
            BatterySavingModeService.updateBatterySavingModeServiceState(getContext());
        } else {
            if (viewModel.isConnected()) {
                showDisconnectDialog();
            } else {
                PrefUtils.setDisconnectEnabled(getContext(), true);
                batterySavingSwitch.updateState();
                BatterySavingModeService.updateBatterySavingModeServiceState(getContext());
            }
        }
        viewModel.updateBatterySaver(getContext());
    }

    private void showDisconnectDialog() {
        ApplicationManager.showAlertDialog(getContext(), null, getString(R.string.please_disconnect_first));
    }

    private void openServersList() {
        // The scroll request is queued under ServerListFragment.TAG before the screen opens, for
        // that fragment to pick up.
        ActionProvider.getInstance().push(ServerListFragment.TAG, new ActionProvider.DelayedAction(ActionProvider.SCROLL_TO_CURRENT));
        if (getHomeInterface() != null) {
            getHomeInterface().openScreen(
                    ServerListFragment.newInstance(),
                    ServerListFragment.TAG,
                    Options.ofReplace(true));
        }
    }

    private void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(ConnectionViewModel.class);
        // Observers are bound to the view lifecycle, so they are dropped with the view and added
        // again on the next onViewCreated; null emissions are ignored.
        viewModel.getUseSmoke().observe(getViewLifecycleOwner(), aBoolean -> {
            if (aBoolean != null) smokeToggle.setChecked(aBoolean);
        });
        viewModel.getUseSmokeV2().observe(getViewLifecycleOwner(), aBoolean -> {
            if (aBoolean != null) smokeV2Toggle.setChecked(aBoolean);
        });
        viewModel.getUseSsh().observe(getViewLifecycleOwner(), aBoolean -> {
            if (aBoolean != null) sshToggle.setChecked(aBoolean);
        });
        viewModel.getServer().observe(getViewLifecycleOwner(), this::showServer);
        viewModel.getStatus().observe(getViewLifecycleOwner(), combinedStatus -> {
            if (combinedStatus != null) showStatus(combinedStatus);
        });
        viewModel.getError().observe(getViewLifecycleOwner(), error -> {
            if (error != null) showError(error);
        });

        viewModel.getIpAddress().observe(getViewLifecycleOwner(), ip -> {
            if (ip != null && connectionView != null) {
                connectionView.setIp(ip);
            }
        });

        viewModel.getTimerTime().observe(getViewLifecycleOwner(), timerTime -> {
            if (timerTime != null && connectionView != null) {
                connectionView.setConnectionTime(timerTime);
            }
        });

        viewModel.getAction().observe(getViewLifecycleOwner(), pair -> {
            if (pair != null) showAction(pair);
        });

        viewModel.getIsDefault().observe(getViewLifecycleOwner(), isDefault -> {
            if (isDefault != null) {
                Timber.d("initViewModel: %s", isDefault);
                smartConfigSwitch.setActive(isDefault);
            }
        });

        viewModel.getReloadServersEvent().observe(getViewLifecycleOwner(), event -> {
            if (event != null) {
                loadSmokeV2Servers();
            }
        });

        // After recreation the old connectionView points into the discarded view hierarchy.
        // removeStatus clears that reference and the holder before the saved status is redrawn.
        if (combinedStatus != null) {
            removeStatus();
            showStatus(combinedStatus);
        }

        // In the free version, a stored smoke-v2 preference switches on plain smoke through the
        // view model.
        if (PrefUtils.isFreeVersion(getContext())) {
            if (PrefUtils.isUseSmokeV2(getContext()))
                viewModel.updateSmoke(true);
        }

    }

    private void initServersViewModel() {
        serversViewModel = ViewModelProviders.of(this).get(ServersViewModel.class);
        // Any emission, whatever its value, re-runs the main button action as a non-tap trigger;
        // an isReady emission closes the smart-config dialog.
        serversViewModel.getIsSmokeV2ServersLoaded().observe(getViewLifecycleOwner(), event -> viewModel.mainButtonClicked(getContext(), false));
        serversViewModel.getIsReady().observe(getViewLifecycleOwner(), event -> closeSmartConfigDialog());
    }


    private void loadSmokeV2Servers() {
        serversViewModel.loadSmokeV2Servers();
    }

    private void showAction(Pair<com.jaltatec.wasel.utils.Action, Boolean> actionPair) {
        // Consumed before handling so the same pair is not acted on again when LiveData replays
        // its last value to a new observer. Only first is used.
        viewModel.consumeAction();
        Timber.d("onAction: %s", actionPair.first);

        switch (actionPair.first) {
            case ADS:
                if (getHomeInterface() != null) {
                    getHomeInterface().onAction(Action.ADS);
                }
                break;
            case SHARE:
                showSharePopupDialog();
                break;
            case RATE:
                showRatePopupDialog();
                break;
            case FREE_30_DAYS:
                if (getHomeInterface() != null) {
                    getHomeInterface().onAction(Action.FREE_30_DAYS);
                }
                break;
        }
    }

    private void showRatePopupDialog() {
        // Both rate flags are saved before the host is told, so the prompt is not queued again.
        PrefUtils.setRateDialogWasShown(App.getAppContext(), true);
        PrefUtils.setNeedRepeateRateDialog(App.getAppContext(), false);
        if (getHomeInterface() != null) {
            getHomeInterface().onAction(Action.RATE_US);
        }
    }

    private void showSharePopupDialog() {
        Timber.d("showSharePopupDialog: ");
        if (getHomeInterface() != null) {
            getHomeInterface().onAction(Action.SHARE);
        }
        // Cleared after the host is notified; if there is no host, the flag is still cleared.
        PrefUtils.setNeedRepeateShareDialog(App.getAppContext(), false);
    }

    private void showError(String error) {
        // Consumed first for the same replay reason as consumeAction. Errors are matched against
        // localized strings: free-time-over uses contains, the others use exact equality, and
        // "Server not selected" is a literal. The permission branch applies only on Android 9 and
        // later; anything unmatched is only logged.
        viewModel.consumeError();
        if (error.contains(getString(R.string.free_time_is_over))) {
            if (getHomeInterface() != null) {
                getHomeInterface().onAction(Action.TIME_END);
            }
        } else if (error.equals(getString(R.string.expired_user_account_dialog_title))) {
            if (getHomeInterface() != null) {
                getHomeInterface().onAction(Action.ACCOUNT_IS_EXPIRED);
            }
        } else if (error.equals(getString(R.string.watch_rewarded_ads_get_more_free_time))) {
            if (getHomeInterface() != null) {
                getHomeInterface().onAction(Action.REWARDED_ADS);
            }
        } else if (error.equals(getString(R.string.error_no_internet_connection))) {
            ApplicationManager.showNoInternetConnectionWarning(getActivity());
        } else if (error.equals(getString(R.string.this_server_is_for_premium))) {
            if (getHomeInterface() != null) {
                getHomeInterface().onAction(Action.PREMIUM_SERVER);
            }
        } else if (error.equals("Server not selected")) {
            if (getHomeInterface() != null) {
                ActionProvider.getInstance().push(ServerListFragment.TAG, new ActionProvider.DelayedAction(ActionProvider.SCROLL_TO_CURRENT));
                getHomeInterface().openScreen(
                        ServerListFragment.newInstance(),
                        ServerListFragment.TAG,
                        Options.ofReplace(true));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && error.equals(Manifest.permission.FOREGROUND_SERVICE)) {
            // request foreground permission on Android 9+
            requestPermissions(new String[]{Manifest.permission.FOREGROUND_SERVICE}, 1212);
        } else {
            Timber.d("showError: %s", error);
        }
    }

    private void showStatus(ConnectionViewModel.CombinedStatus combinedStatus) {
        this.combinedStatus = combinedStatus;
        // The four connection states map one to one onto ViewState; EXPIRED_TIME replaces the card
        // entirely.
        switch (combinedStatus.status) {
            case DISCONNECTED:
                addConnectionStatus(ViewState.DISCONNECTED, combinedStatus.message, combinedStatus.time);
                break;
            case CONNECTING:
                addConnectionStatus(ViewState.CONNECTING, combinedStatus.message, combinedStatus.time);
                break;
            case DISCONNECTING:
                addConnectionStatus(ViewState.DISCONNECTING, combinedStatus.message, combinedStatus.time);
                break;
            case CONNECTED:
                addConnectionStatus(ViewState.CONNECTED, combinedStatus.message, combinedStatus.time);
                break;
            case EXPIRED_TIME:
                addExpiredStatus();
                break;
        }
    }

    private void showServer(Server server) {
        // A null server clears the header, but the status card keeps its last name.
        if (server == null) {
            serverStatusView.setServerName(null, null);
        } else {
            serverStatusView.setServerName(server.getName(), server.getCountryCode());
            if (connectionView != null) {
                connectionView.setServerName(server.getName());
            }
        }
    }

    private void openAnchorsScreen() {
        if (getHomeInterface() != null) {
            getHomeInterface().openScreen(AnchorsFragment.newInstance(),
                    AnchorsFragment.TAG,
                    Options.ofReplace(false));
        }
    }

    private void addConnectionStatus(ViewState viewState, String message, String time) {
        // The existing card is reused. When there is none, removeStatus first clears any expired
        // card from the holder. In the free version a connected state shows the remaining time and
        // other states show the state label; otherwise the top label is left as it is.
        if (connectionView == null) {
            removeStatus();
            connectionView = new StatusConnectionView(getContext());
            connectionView.setState(viewState);
            connectionView.setServerName(message);
            statusHolder.addView(connectionView);
        } else {
            connectionView.setState(viewState);
            connectionView.setServerName(message);
        }

        if (PrefUtils.isFreeVersion(getContext())) {
            // FREE VERSION
            if (viewState == ViewState.CONNECTED) {
                addRemainingStatus(time);
            } else {
                if (connectionView != null) {
                    connectionView.setTopLabel(connectionView.getStateLabel());
                }
            }
        }
        updateUi(viewState);
    }

    private void updateUi(ViewState viewState) {
        buttonMain.setState(viewState);
        globeStateView.setState(viewState);
    }

    private void addRemainingStatus(String time) {
        // A null or non-numeric time, e.g. "abc", falls back to 0 rather than failing, and is then
        // trimmed of seconds and formatted.
        int intTime;
        try {
            intTime = Integer.parseInt(time);
        } catch (Exception e) {
            intTime = 0;
        }
        int freeTimeWithoutSeconds = Utils.getTrimSecondsOfFreeTime(intTime);
        if (connectionView != null) {
            // The value is wrapped in <b> tags inside the label text.
            connectionView.setTopLabel(getString(R.string.free_time_left) + " <b>" + Utils.secondsToLabel(freeTimeWithoutSeconds) + "</b>");
        }
    }

    private void addExpiredStatus() {
        // removeStatus nulls connectionView, so the next addConnectionStatus builds a fresh card.
        // HIDE clears the expired card and SUBSCRIBE goes to the host, while the button and globe
        // show disconnected.
        removeStatus();
        StatusExpiredView statusExpiredView = new StatusExpiredView(getContext());
        statusExpiredView.setActionListener(action -> {
            switch (action) {
                case HIDE:
                    removeStatus();
                    break;
                case SUBSCRIBE:
                    if (getHomeInterface() != null) {
                        getHomeInterface().onAction(Action.SUBSCRIPTION);
                    }
                    break;
            }
        });
        statusHolder.addView(statusExpiredView);

        updateUi(ViewState.DISCONNECTED);
    }

    private void removeStatus() {
        connectionView = null;
        // removeAllViewsInLayout skips the layout request and invalidation that removeAllViews
        // triggers.
        statusHolder.removeAllViewsInLayout();
    }

    private void checkDeviceName() {
        // The device name is lowercased and checked against six fixed manufacturer names; a match
        // shows the warning only while the don't-show preference still allows it.
        boolean shouldShow = PrefUtils.getIsShowDialogForChinaDevices(App.getAppContext());

        String phoneName = getDeviceName().toLowerCase();

        Timber.tag(TAG).i("Device name == %s", phoneName);

        if (phoneName.contains("HUAWEI".toLowerCase()) && shouldShow) {
            showWarningDialog();
        } else if (phoneName.contains("Xiaomi".toLowerCase()) && shouldShow) {
            showWarningDialog();
        } else if (phoneName.contains("Oppo".toLowerCase()) && shouldShow) {
            showWarningDialog();
        } else if (phoneName.contains("Meizu".toLowerCase()) && shouldShow) {
            showWarningDialog();
        } else if (phoneName.contains("Vivo".toLowerCase()) && shouldShow) {
            showWarningDialog();
        } else if (phoneName.contains("Honor".toLowerCase()) && shouldShow) {
            showWarningDialog();
        }
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. Manufacturer "Acme" with model "Acme X1" gives "Acme X1",
        // and with model "X1" gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        // Null or empty gives "". Only the first character is uppercased, so "acme" becomes "Acme"
        // and "ACME" is returned unchanged.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
    }

    private void showWarningDialog() {
        String title = getString(R.string.disable_battery_optimization);
        String message = getString(R.string.message_for_china_devices);
        String positiveButtonText = getString(R.string.ok);
        String negativeButtonText = getString(R.string.cancel);
        String checkBoxText = getString(R.string.dont_show_anymore);
        // A one-element array lets the lambdas write the checkbox state, since captured locals
        // must be effectively final.
        final boolean[] checkboxValue = {false};
        View viewInflated = View.inflate(getActivity(), R.layout.view_checkbox, null);
        CheckBox checkBox = viewInflated.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> checkboxValue[0] = isChecked);
        checkBox.setText(checkBoxText);
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setView(viewInflated)
                    .setPositiveButton(positiveButtonText.toUpperCase(), (d, i) -> {
                        // Both buttons honor the don't-show checkbox; only the positive button
                        // opens this package's app details settings.
                        if (checkboxValue[0]) {
                            PrefUtils.setIsShowDialogForChinaDevices(App.getAppContext(), false);
                        }

                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    })
                    .setNegativeButton(negativeButtonText.toUpperCase(), (d, i) -> {
                        if (checkboxValue[0]) {
                            PrefUtils.setIsShowDialogForChinaDevices(App.getAppContext(), false);
                        }
                    }).show();
        }
    }

    private void showSmartConfigDialog() {
        // Built once, so repeated taps reuse and re-show the same dialog.
        if (mSmartConfigDialog == null) {
            mSmartConfigDialog = DialogUtils.createSimpleProgressDialog(getActivity(), R.string.dialog_smart_config_adjusting);
        }
        mSmartConfigDialog.show();
    }

    private void closeSmartConfigDialog() {
        try {
            // Dismisses only while showing, so repeated ready emissions do nothing.
            if (mSmartConfigDialog != null && mSmartConfigDialog.isShowing()) {
                mSmartConfigDialog.dismiss();
            }
        } catch (Exception e) {
            // dialog may already be detached from its window
        }
    }
}
