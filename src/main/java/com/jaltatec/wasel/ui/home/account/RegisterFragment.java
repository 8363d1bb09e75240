/*
 * Lets a user register with an email and password, then carries the new account into the app's
 * connection settings. A register click checks the password against PATTERN_PASS and calls
 * AccountViewModel.register with the locale's country. LiveData observers then drive the flow: a
 * loading flag toggles the progress dialog, and a registration success shows a message dialog
 * whose button logs in with the saved credentials. A non-null isSuccess value runs processResult,
 * which stores the account and reloads SmokeV2 servers. ServersViewModel's loaded event then
 * applies SmokeV2 settings for non-free users and opens the profile page once processResult has
 * set the redirect flag.
 */
package com.jaltatec.wasel.ui.home.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.services.BatterySavingModeService;
import com.jaltatec.wasel.ui.home.server_list.ServersViewModel;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.CustomTextWatcher;
import com.jaltatec.wasel.utils.DialogUtils;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;
import com.jaltatec.wasel.utils.Utils;

import timber.log.Timber;

public class RegisterFragment extends FlowFragment {

    public static final String TAG = "RegisterFragment";
    /**
     * One or more letters, digits, dots, underscores, at signs or hyphens; String.matches needs
     * the whole input to fit, so "abc_1" passes and "pa ss" fails on the space.
     */
    public static final String PATTERN_PASS = "[a-zA-Z0-9._@-]{1,}$";
    /**
     * Set only at the end of processResult, so only the servers-loaded event that follows a
     * completed account result opens the profile page.
     */
    private boolean isShouldRedirectToProfile = false;
    private AccountViewModel viewModel;
    private ServersViewModel serversViewModel;

    private AutoCompleteTextView emailField;
    private EditText passwordField;

    private ProgressDialog registrationDialog;

    /**
     * Trimmed input captured on register click and kept for continueAuth's login, then persisted
     * and cleared in processResult.
     */
    private String mEmail;
    private String mPassword;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_register, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.buttonClose).setOnClickListener(v -> openLogin());
        view.findViewById(R.id.buttonLogin).setOnClickListener(v -> openLogin());
        view.findViewById(R.id.buttonTerms).setOnClickListener(v -> openTerms());
        view.findViewById(R.id.buttonRegister).setOnClickListener(v -> registerClick());

        emailField = view.findViewById(R.id.emailField);
        passwordField = view.findViewById(R.id.passwordField);

        // Any edit that leaves more than one character in the email field closes the Smoke
        // connection, so it can fire on every keystroke.
        emailField.addTextChangedListener(new CustomTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 1) {
                    viewModel.disconnectAndCloseSmoke();
                }
            }
        });

        // Autofill APIs exist from API 26; requestAutofill on the email field asks the service to
        // offer saved credentials immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            emailField.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
            passwordField.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);

            emailField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
            passwordField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);

            AutofillManager afm = view.getContext().getSystemService(AutofillManager.class);
            if (afm != null) {
                afm.requestAutofill(emailField);
            }
        }

        // INVISIBLE hides the close button while keeping its layout space; the login button still
        // leads to the login page.
        if (isScreenLocked()) {
            view.findViewById(R.id.buttonClose).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
        }

        initServersViewModel();
        initViewModel();
    }

    private void openLogin() {
        openPage(AccountFlowFragment.PAGE_LOGIN);
    }

    private void openTerms() {
        openPage(AccountFlowFragment.PAGE_TERMS);
    }

    private void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(AccountViewModel.class);

        // A null value is ignored; true shows the progress dialog, false dismisses it.
        viewModel.getIsLoading().observe(this, isLoading -> {
            if (isLoading == null) {
                return;
            }
            if (isLoading) {
                showRegistrationDialog();
            } else {
                closeRegistrationDialog();
            }
        });

        viewModel.getError().observe(this, error -> {
            if (error != null) {
                // getString in showError throws if the fragment is detached, so errors arriving
                // after detach are dropped.
                if (isAdded()) {
                    showError(error);
                }
            }
        });

        viewModel.getIsRegisterSuccess().observe(this, isSuccess -> {
            if (isSuccess != null && isSuccess) {
                showSuccessDialog();
            }
        });

        viewModel.getIsSuccess().observe(this, isSuccess -> {
            if (isSuccess != null) {
                processResult(isSuccess);
            }
        });

        viewModel.getReloadServersEvent().observe(this, reload -> {
            if (reload != null) {
                loadSmokeV2Servers();
            }
        });

        getLifecycle().addObserver(viewModel);
    }

    private void initServersViewModel() {
        serversViewModel = ViewModelProviders.of(this).get(ServersViewModel.class);

        // Any emission, whatever its value, refreshes the battery-saving service state before the
        // mode and redirect checks.
        serversViewModel.getIsSmokeV2ServersLoaded().observe(this, isLoaded -> {
            BatterySavingModeService.updateBatterySavingModeServiceState(App.getAppContext());
            if (!PrefUtils.isFreeVersion(App.getAppContext())) {
                switchToSmokeV2();
            }
            if (isShouldRedirectToProfile) {
                openPage(AccountFlowFragment.PAGE_PROFILE);
            }
        });

        getLifecycle().addObserver(serversViewModel);
    }

    private void loadSmokeV2Servers() {
        serversViewModel.loadSmokeV2Servers();
    }

    private void showSuccessDialog() {
        Dialog dialog = DialogUtils.createMessageDialog(getContext(), R.string.dialog_title_message, R.string.message_user_registered_successfully_new, (dialog1, which) -> continueAuth());
        // Touching outside does not dismiss it, so continuing to login needs the dialog's button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void continueAuth() {
        // On a locked screen the progress dialog is shown and login waits 10 seconds (1000 * 10
        // ms); otherwise it runs at once.
        if (isScreenLocked()) {
            showRegistrationDialog();
            new Handler().postDelayed(() -> viewModel.login(mEmail, mPassword), 1000 * 10);
        } else {
            viewModel.login(mEmail, mPassword);
        }
    }

    /**
     * Order matters: setFreeVersion(false) runs before loadSmokeV2Servers, so when the
     * servers-loaded observer fires, isFreeVersion is false and switchToSmokeV2 applies.
     */
    private void processResult(final Boolean isActive) {
        final Intent intent = new Intent(Settings.getActionStopService());
        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }

        PrefUtils.setConnected(App.getAppContext(), false);

        if (PrefUtils.isUseSmoke(App.getAppContext())) {
            viewModel.closeSmokeConnection();
        }

        // After the first result clears the fields, a later emission skips this and keeps the
        // stored credentials.
        if (mEmail != null && mPassword != null) {
            PrefUtils.setUsername(App.getAppContext(), mEmail.trim());
            PrefUtils.setPassword(App.getAppContext(), mPassword.trim());
        }
        mEmail = null;
        mPassword = null;

        PrefUtils.setUserActive(App.getAppContext(), isActive);
        PrefUtils.setFreeVersion(App.getAppContext(), false);
        ConsumedPurchaseProvider.getInstance().notifyCheck();
        if (callback != null) {
            callback.setCanClose(true);
        }
        isShouldRedirectToProfile = true;
        loadSmokeV2Servers();
    }

    private void switchToSmokeV2() {
        // The saved server address and country are wiped only when SSH or Smoke was the active
        // mode.
        if (PrefUtils.isUseSSH(App.getAppContext()) || PrefUtils.isUseSmoke(App.getAppContext())) {
            PrefUtils.setLastServerAddress(App.getAppContext(), null);
            PrefUtils.setLastServerCountryCode(App.getAppContext(), null);
        }
        // Leaves SmokeV2 as the only enabled mode by turning off advanced settings, SSH and Smoke.
        PrefUtils.setCustomSettingsUseAdvanced(App.getAppContext(), false);
        PrefUtils.setUseSSH(App.getAppContext(), false);
        PrefUtils.setUseSmoke(App.getAppContext(), false);
        PrefUtils.setUseSmokeV2(App.getAppContext(), true);

        Timber.d("setupSmokeV2Switcher: ");
        PrefUtils.setNeedReconnect(App.getAppContext(), false);
        PrefUtils.setNeedDestroyNotification(App.getAppContext(), true);
    }

    private void showError(final String error) {
        // TextUtils.isEmpty is true for null too, so a null or "" error shows the no-connection
        // message.
        if (TextUtils.isEmpty(error)) {
            ApplicationManager.showAlertDialog(getActivity(),
                    getString(R.string.error_no_internet_connection_title),
                    getString(R.string.error_no_internet_connection));
        } else {
            ApplicationManager.showAlertDialog(getContext(),
                    getString(R.string.error),
                    error);
        }
    }

    private void registerClick() {
        mEmail = emailField.getText().toString().trim();
        mPassword = passwordField.getText().toString().trim();

        // Locale.getCountry gives a code such as "US", or an empty string when the locale has no
        // country.
        String country = getResources().getConfiguration().locale.getCountry();

        // An empty password skips the pattern check and is sent to register as is; the email is
        // not checked here.
        if (!TextUtils.isEmpty(mPassword) && !mPassword.matches(PATTERN_PASS)) {
            ApplicationManager.showAlertDialog(getActivity(),
                    getString(R.string.error_no_internet_connection_title),
                    getString(R.string.error_bad_pass_message));
            return;
        }

        viewModel.register(mEmail, mPassword, country);
    }

    private void showRegistrationDialog() {
        // At most one dialog exists at a time; failures from show are swallowed, leaving the field
        // set.
        if (registrationDialog == null && isAdded()) {
            registrationDialog = DialogUtils.createSimpleProgressDialog(getActivity(), R.string.progress_dialog_registration);
            try {
                registrationDialog.show();
            } catch (Exception ignored) {

            }
        }
    }

    private void closeRegistrationDialog() {
        try {
            if (registrationDialog != null && registrationDialog.isShowing()) {
                registrationDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        // Reset even if dismiss threw, so the next showRegistrationDialog builds a fresh dialog.
        registrationDialog = null;
    }

    @Override
    public void onDestroy() {
        Utils.hideKeyboard(getActivity());
        super.onDestroy();

        // Undoes the addObserver calls made in initViewModel and initServersViewModel.
        getLifecycle().removeObserver(viewModel);
        getLifecycle().removeObserver(serversViewModel);
    }
}
