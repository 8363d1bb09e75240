/*
 * Shows the signed-in account: email, paid-until date, an activation-email resend button and a
 * trial button, with actions to refresh, log out and open other flow pages. Every request goes
 * through AccountViewModel, which shares its loading and success LiveData across requests. Before
 * each request, waitType is set so those observers open the matching progress dialog or result
 * handler. The last profile response is kept in oldResponse, so a recreated view reuses it without
 * a new fetch. The resend button is disabled for a minute after use, and an alarm broadcast
 * re-enables it and records that in PrefUtils. Error alerts pass through canShowDialog, which
 * opens a new one only when no tracked alert is showing.
 */
package com.jaltatec.wasel.ui.home.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.pojo.responses.ProfileResponse;
import com.jaltatec.wasel.utils.AlarmHelper;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.DialogUtils;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

import org.joda.time.DateTime;

import timber.log.Timber;

public class ProfileFragment extends FlowFragment {

    public static final String TAG = "ProfileFragment";

    private ProgressDialog mDialogAuthorization;
    private ProgressDialog mDialogResendEmailActivation;
    private ProgressDialog mDialogObtainUserProfile;

    private TextView paidView;
    private SwipeRefreshLayout refreshView;
    private View resendButton;
    private View trialButton;
    /**
     * Survives view recreation on the same fragment instance, letting initViewModel show it
     * instead of requesting the profile again.
     */
    private ProfileResponse oldResponse;

    private AccountViewModel viewModel;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    /**
     * Read by the loading and success observers. For example, after startTrial sets TRIAL_3, a
     * loading value of true opens the simple authorization dialog.
     */
    private WaitType waitType = WaitType.PROFILE;
    /**
     * Read once when the fragment is constructed.
     */
    private boolean needCheckTrialTime = Settings.isNeedCheckTrialTime();

    /**
     * Removed in onStop, so if the fragment stops within the minute the button stays disabled
     * until the alarm broadcast or a profile result with an inactive account enables it.
     */
    private Runnable mEnableButtonRunnable = new Runnable() {
        @Override
        public void run() {
            resendButton.setEnabled(true);
        }
    };

    private Handler mEnableButtonHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Registered here and unregistered in onDestroy, so the receiver lives as long as the
            // fragment. RECEIVER_NOT_EXPORTED keeps it from receiving broadcasts sent by other
            // apps.
            ContextCompat.registerReceiver(getActivity(), mEnableButtonReceiver, new IntentFilter(AlarmHelper.ACTION_ALARM_ENABLE_RESEND_EMAIL), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mEnableButtonHandler.removeCallbacks(mEnableButtonRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mEnableButtonReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonUpdate).setOnClickListener(v -> updateClick());
        view.findViewById(R.id.buttonLogOut).setOnClickListener(v -> logOutClick());
        view.findViewById(R.id.anchorView).setOnClickListener(v -> showSiteMainPage());
        view.findViewById(R.id.buttonSubscriptions).setOnClickListener(v -> openSubs());
        view.findViewById(R.id.buttonRestore).setOnClickListener(v -> restorePurchase());
        view.findViewById(R.id.tvDeleteAccount).setOnClickListener(v -> deleteClick());

        refreshView = view.findViewById(R.id.refreshView);

        refreshView.setOnRefreshListener(() -> {
            // The swipe spinner is stopped at once; the profile progress dialog shows the loading
            // instead.
            refreshView.setRefreshing(false);
            restorePurchase();
        });

        resendButton = view.findViewById(R.id.resendButton);
        trialButton = view.findViewById(R.id.buttonTrial);
        // Hidden until the trial-enabled LiveData emits true.
        trialButton.setVisibility(View.GONE);
        trialButton.setOnClickListener(v -> startTrial());

        TextView emailView = view.findViewById(R.id.emailView);
        paidView = view.findViewById(R.id.paidView);

        TextView anchorView = view.findViewById(R.id.anchorView);
        anchorView.setText(Settings.getInfoHost());

        emailView.setText(PrefUtils.getUsername(getContext()));

        // The click listener is attached only for inactive users. The next call then sets
        // visibility from the stored resend-button flag in both cases.
        if (!PrefUtils.isUserActive(App.getAppContext())) {
            resendButton.setOnClickListener(v -> resendEmail());
        } else {
            resendButton.setVisibility(View.GONE);
        }

        updateResendButton(PrefUtils.isResendEmailButtonActive(App.getAppContext()));
        initViewModel();
    }

    private void restorePurchase() {
        updateClick();
    }

    /**
     * false only hides the button and leaves its enabled state as it was.
     */
    private void updateResendButton(boolean active) {
        Timber.d("updateResendButton: %s", active);
        if (active) {
            resendButton.setVisibility(View.VISIBLE);
            resendButton.setEnabled(true);
        } else {
            resendButton.setVisibility(View.GONE);
        }
    }

    private void startTrial() {
        Timber.d("startTrial: ");
        waitType = WaitType.TRIAL_3;
        viewModel.trialClick();
    }

    private BroadcastReceiver mEnableButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals(AlarmHelper.ACTION_ALARM_ENABLE_RESEND_EMAIL)) {
                    // The flag is saved so a view created later still shows the button through the
                    // call in onViewCreated.
                    PrefUtils.setResendEmailButtonActive(App.getAppContext(), true);
                    updateResendButton(true);
                }
            }
        }
    };

    private void resendEmail() {
        Timber.d("resendEmail: ");
        waitType = WaitType.RESEND_EMAIL;
        // Re-enabled after 60 * 1000 = 60000 ms by mEnableButtonRunnable, or sooner by the alarm
        // broadcast.
        resendButton.setEnabled(false);
        viewModel.resendEmail();
        mEnableButtonHandler.postDelayed(mEnableButtonRunnable, 60 * 1000);
    }

    private void openSubs() {
        if (callback != null) {
            callback.openPage(AccountFlowFragment.PAGE_SUBS);
        }
    }

    private void logOutClick() {
        viewModel.logout();
        // The logout call is made before the login page opens.
        openPage(AccountFlowFragment.PAGE_LOGIN);
    }

    private void deleteClick() {
        if (callback != null) {
            callback.openPage(AccountFlowFragment.PAGE_SUPPORT);
        }
    }

    private void updateClick() {
        waitType = WaitType.PROFILE;
        // Passes true, whereas the first load in initViewModel passes false.
        viewModel.obtainUserProfile(true);
    }

    private void showSiteMainPage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Settings.getInfoHost()));
            startActivity(intent);
        } catch (Throwable e) {
            Toast.makeText(getActivity(), R.string.message_no_browser_available, Toast.LENGTH_LONG).show();
        }
    }

    private void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(AccountViewModel.class);
        // Observers bound to the view lifecycle are removed when the view is destroyed, so each
        // onViewCreated registers a fresh set without duplicates.
        viewModel.getIsLoading().observe(getViewLifecycleOwner(), isLoading -> {
            Timber.d("getIsLoading: %s, %s", isLoading, waitType);
            if (isLoading != null) {
                switch (waitType) {
                    case RESEND_EMAIL:
                        if (isLoading) {
                            showResendEmailActivationDialog();
                        } else {
                            closeResendEmailActivationDialog();
                        }
                        break;
                    case TRIAL_3:
                        if (isLoading) {
                            showSimpleAuthorizeDialog();
                        } else {
                            closeAuthorizationDialog();
                        }
                        break;
                    case PROFILE:
                        if (isLoading) {
                            showObtainUserProfileDialog();
                        } else {
                            closeObtainUserProfileDialog();
                        }
                        break;
                }
            }

        });
        viewModel.getError().observe(getViewLifecycleOwner(), error -> {
            if (error != null) {
                showError(error);
            }
        });
        viewModel.getProfile().observe(getViewLifecycleOwner(), response -> {
            if (response != null) {
                oldResponse = response;
                processResult(response);
            }
        });
        // Only RESEND_EMAIL handles the success value; for PROFILE and TRIAL_3 it is ignored.
        viewModel.getIsSuccess().observe(getViewLifecycleOwner(), success -> {
            if (success != null) {
                switch (waitType) {
                    case RESEND_EMAIL:
                        onResendEmailRequestFinished(success);
                        break;
                }
            }
        });

        // Once the trial button has been clicked, as recorded in prefs, no observer is added and
        // the button stays GONE.
        if (!PrefUtils.isTrialButtonWasClicked(App.getAppContext())) {
            viewModel.getIsTrialEnabled().observe(getViewLifecycleOwner(), isTrialEnabled -> {
                if (isTrialEnabled != null) {
                    if (isTrialEnabled) {
                        trialButton.setVisibility(View.VISIBLE);
                    } else {
                        trialButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        Timber.d("initViewModel: %s", oldResponse);
        if (oldResponse != null) {
            processResult(oldResponse);
        } else {
            waitType = WaitType.PROFILE;
            viewModel.obtainUserProfile(false);
        }

        // The device-id check runs only for active users and only when needCheckTrialTime was true
        // at construction.
        if (PrefUtils.isUserActive(getContext()) && needCheckTrialTime) {
            viewModel.checkUserDeviceId();
        }
    }

    private void onResendEmailRequestFinished(boolean success) {
        int resId;

        if (success) {
            resId = R.string.email_resended_success;
        } else {
            resId = R.string.email_resended_failure;
        }

        Activity activity = getActivity();
        // The result dialog needs an activity to inflate and build with, so nothing is shown while
        // detached.
        if (activity != null) {
            View contentView = activity.getLayoutInflater().inflate(R.layout.dialog_simple_layout, null);
            ((TextView) contentView.findViewById(R.id.text)).setText(resId);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(contentView);
            builder.setTitle(R.string.dialog_title_message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
        }
    }

    private void processResult(ProfileResponse response) {
        paidView.setText(response.getPaidDateString());

        DateTime date = response.getPaidDate();
        // A null date or one not after now turns the text red. Only a future date, such as
        // tomorrow, gets colorSecondary.
        if (date != null && date.isAfterNow()) {
            paidView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSecondary));
        } else {
            paidView.setTextColor(ContextCompat.getColor(getContext(), R.color.logTextColorRed));
        }
        // The resend button is shown only when the profile reports an inactive account.
        updateResendButton(!response.isActive());
    }

    private void showError(String error) {
        // The error is consumed first, before any of the branches below.
        viewModel.consumeError();

        // Empty error gives the no-connection alert. The two success-style messages become a short
        // toast. An error equal to the no-connection title also gives the no-connection alert. Any
        // other text is shown under the generic error title.
        if (TextUtils.isEmpty(error)) {
            canShowDialog(() -> ApplicationManager.showAlertDialog(getActivity(), getString(R.string.error_no_internet_connection_title), getString(R.string.error_no_internet_connection), dialogResult));
        } else if (!error.equals(getString(R.string.user_alredy_have_free_voucher)) && !error.equals(getString(R.string.trial_time_was_successfully_enabled))) {
            if (error.equals(getString(R.string.error_no_internet_connection_title))) {
                canShowDialog(() -> ApplicationManager.showAlertDialog(getActivity(), getString(R.string.error_no_internet_connection_title), getString(R.string.error_no_internet_connection), dialogResult));
            } else {
                canShowDialog(() -> ApplicationManager.showAlertDialog(getContext(), getString(R.string.error), error, dialogResult));
            }
        } else {
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
        }
    }

    private void showObtainUserProfileDialog() {
        Timber.d("showObtainUserProfileDialog: ");
        // Reused until closeObtainUserProfileDialog resets the field; cancelling the dialog
        // cancels the profile request.
        if (mDialogObtainUserProfile == null) {
            mDialogObtainUserProfile = DialogUtils.createDefaultProgressDialog(getActivity(), R.string.progress_dialog_obtain_profile_data, (dialog, which) -> viewModel.cancelGetProfile());
        }

        if (mDialogObtainUserProfile != null) {
            mDialogObtainUserProfile.show();
        }
    }

    private void closeObtainUserProfileDialog() {
        Timber.d("closeObtainUserProfileDialog: ");
        try {
            if (mDialogObtainUserProfile != null && mDialogObtainUserProfile.isShowing()) {
                mDialogObtainUserProfile.dismiss();
            }
        } catch (Exception e) {
        }
        mDialogObtainUserProfile = null;
    }

    public void showResendEmailActivationDialog() {
        // Built once and reused; the close method does not reset this field.
        if (mDialogResendEmailActivation == null) {
            mDialogResendEmailActivation = DialogUtils.createDefaultProgressDialog(getActivity(), R.string.progress_requesting, (dialog, which) -> viewModel.cancelResendEmail());
        }

        mDialogResendEmailActivation.show();
    }

    private void closeResendEmailActivationDialog() {
        if (mDialogResendEmailActivation != null && mDialogResendEmailActivation.isShowing()) {
            mDialogResendEmailActivation.dismiss();
        }
    }

    private void showSimpleAuthorizeDialog() {
        // Built without a cancel callback, unlike the other two progress dialogs.
        if (mDialogAuthorization == null) {
            mDialogAuthorization = DialogUtils.createSimpleProgressDialog(getActivity(), R.string.progress_dialog_authorization);
        }
        mDialogAuthorization.show();
    }

    private void closeAuthorizationDialog() {
        try {
            if (mDialogAuthorization != null && mDialogAuthorization.isShowing()) {
                mDialogAuthorization.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * ApplicationManager reports through these callbacks which alert is open, and canShowDialog
     * reads that to block a second one.
     */
    private ApplicationManager.DialogResult dialogResult = new ApplicationManager.DialogResult() {
        @Override
        public void onDialogShowed(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public void onDialogClosed() {
            mDialog = null;
        }
    };

    private Dialog mDialog;

    private void canShowDialog(DialogCheck dialogCheck) {
        // If an error alert is already showing, a second error is not shown. An alert that is not
        // showing, or none at all, lets the new one open.
        if (mDialog == null || !mDialog.isShowing()) {
            dialogCheck.showDialog();
        }
    }

    private interface DialogCheck {
        void showDialog();
    }

    /**
     * Tells which request the shared loading and success LiveData belong to.
     */
    private enum WaitType {
        PROFILE, RESEND_EMAIL, TRIAL_3
    }
}
