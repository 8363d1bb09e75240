/*
 * Runs the login page of the account flow: it reads email and password, checks the password's
 * characters and passes both to AccountViewModel, whose LiveData drive a progress dialog, error
 * alerts and the success handler. A successful login broadcasts the stop-service action, stores
 * the trimmed credentials and resets the connected and free-version flags in PrefUtils. It then
 * asks ServersViewModel to load Smoke V2 servers. When they finish loading, paid users are moved
 * to Smoke V2 and the flow opens the profile page. On a locked screen the login request is held
 * back for ten seconds behind a cancellable progress dialog.
 */
package com.jaltatec.wasel.ui.home.account;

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

public class LoginFragment extends FlowFragment {

    /**
     * Used with String.matches, so the whole password must consist of letters, digits, '.', '_',
     * '@' or '-'; "abc_1" passes, while "ab c1" fails on the inner space.
     */
    public static final String PATTERN_PASS = "[a-zA-Z0-9._@-]{1,}$";
    public static final String TAG = "LoginFragment";

    private AutoCompleteTextView emailField;
    private EditText passwordField;

    private ProgressDialog mDialogAuthorization;

    private String mEmail;
    private String mPassword;

    private AccountViewModel viewModel;
    private ServersViewModel serversViewModel;
    /**
     * Set only in processResult, so a server load that finishes without a successful login here
     * does not open the profile page.
     */
    private boolean isShouldRedirectToProfile = false;

    /**
     * Reads mEmail and mPassword when it runs, so it uses the values login() stored at click time.
     */
    private Runnable mWaitRunnable = new Runnable() {
        @Override
        public void run() {
            viewModel.login(mEmail, mPassword);
        }
    };
    private Handler mWaitHandler = new Handler();

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonClose).setOnClickListener(v -> {
            openPage(AccountFlowFragment.PAGE_CLOSE);
        });
        view.findViewById(R.id.buttonLogin).setOnClickListener(v -> login());
        view.findViewById(R.id.buttonForgot).setOnClickListener(v -> forgotClick());
        view.findViewById(R.id.buttonRegister).setOnClickListener(v -> registerClick());

        emailField = view.findViewById(R.id.emailField);
        passwordField = view.findViewById(R.id.passwordField);

        // Each change that leaves two or more characters in the email field disconnects and closes
        // Smoke; one typed character alone does not.
        emailField.addTextChangedListener(new CustomTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 1) {
                    viewModel.disconnectAndCloseSmoke();
                }
            }
        });

        // The autofill hints and AutofillManager exist only from Android O, so older devices skip
        // this block.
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

        // INVISIBLE keeps the close button's layout space while stopping the user from leaving the
        // flow on a locked screen.
        if (isScreenLocked()) {
            view.findViewById(R.id.buttonClose).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
        }
        // The servers view model is created first so serversViewModel is already set when the
        // reload-event observer calls loadSmokeV2Servers.
        initServersViewModel();
        initViewModel();
    }

    private void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(AccountViewModel.class);
        viewModel.getIsLoading().observe(this, isLoading -> {
            if (isLoading != null) {
                if (isLoading) {
                    showAuthorizeDialog();
                } else {
                    closeAuthorizationDialog();
                }
            }
        });

        viewModel.getError().observe(this, error -> {
            // showError calls getString, which needs the fragment to be attached, so errors
            // arriving while detached are dropped.
            if (error != null && isAdded()) {
                showError(error);
            }
        });

        viewModel.getIsSuccess().observe(this, success -> {
            if (success != null) {
                processResult(success);
            }
        });

        viewModel.getReloadServersEvent().observe(this, reload -> {
            if (reload != null) {
                loadSmokeV2Servers();
            }
        });

        // The view model receives this fragment's lifecycle events until onDestroy removes it.
        getLifecycle().addObserver(viewModel);
    }

    private void initServersViewModel() {
        serversViewModel = ViewModelProviders.of(this).get(ServersViewModel.class);
        // Runs on every emission, whatever its value. After processResult has set free-version to
        // false, the check below passes and switchToSmokeV2 runs.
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

    /**
     * Order matters: free-version is cleared and the redirect flag set before the server load
     * starts, so the load-finished observer both switches the mode and opens the profile.
     */
    private void processResult(Boolean isActive) {
        Intent intent = new Intent(Settings.getActionStopService());

        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }

        PrefUtils.setConnected(App.getAppContext(), false);

        if (PrefUtils.isUseSmoke(App.getAppContext())) {
            viewModel.closeSmokeConnection();
        }
        // mEmail and mPassword are nulled right after, so a repeated success emission does not
        // write the credentials a second time.
        if (mEmail != null && mPassword != null) {
            PrefUtils.setUsername(App.getAppContext(), mEmail.trim());
            PrefUtils.setPassword(App.getAppContext(), mPassword.trim());
        }
        mEmail = null;
        mPassword = null;
        PrefUtils.setUserActive(App.getAppContext(), isActive);
        PrefUtils.setFreeVersion(App.getAppContext(), false);
        emailField.setText("");
        passwordField.setText("");

        ConsumedPurchaseProvider.getInstance().notifyCheck();

        // callback may be null, so it is checked before the flow is allowed to close.
        if (callback != null) {
            callback.setCanClose(true);
        }
        isShouldRedirectToProfile = true;
        loadSmokeV2Servers();
    }

    /**
     * When SSH or Smoke was in use, the remembered server address and country code are cleared.
     * Smoke V2 is then left as the only enabled mode, with advanced custom settings turned off.
     */
    private void switchToSmokeV2() {
        if (PrefUtils.isUseSSH(App.getAppContext()) || PrefUtils.isUseSmoke(App.getAppContext())) {
            PrefUtils.setLastServerAddress(App.getAppContext(), null);
            PrefUtils.setLastServerCountryCode(App.getAppContext(), null);
        }

        PrefUtils.setCustomSettingsUseAdvanced(App.getAppContext(), false);
        PrefUtils.setUseSSH(App.getAppContext(), false);
        PrefUtils.setUseSmoke(App.getAppContext(), false);
        PrefUtils.setUseSmokeV2(App.getAppContext(), true);
        Timber.d("setupSmokeV2Switcher: ");
        PrefUtils.setNeedReconnect(App.getAppContext(), false);
        PrefUtils.setNeedDestroyNotification(App.getAppContext(), true);
    }

    private void showError(String error) {
        // An empty error string is shown as the no-connection alert; any other text appears under
        // the generic error title.
        if (TextUtils.isEmpty(error)) {
            ApplicationManager.showAlertDialog(getActivity(), getString(R.string.error_no_internet_connection_title), getString(R.string.error_no_internet_connection));
        } else {
            ApplicationManager.showAlertDialog(getContext(), getString(R.string.error), error);
        }
    }

    private void registerClick() {
        openPage(AccountFlowFragment.PAGE_REGISTER);
    }

    private void forgotClick() {
        openPage(AccountFlowFragment.PAGE_FORGOT);
    }

    private void login() {
        mEmail = emailField.getText().toString().trim();
        mPassword = passwordField.getText().toString().trim();

        // Only a non-empty password is checked, so an empty one goes straight to the view model.
        // When the fragment is detached the check is skipped and login goes ahead.
        if (!TextUtils.isEmpty(mPassword) && !mPassword.matches(PATTERN_PASS) && isAdded()) {
            ApplicationManager.showAlertDialog(getActivity(), getString(R.string.error_no_internet_connection_title), getString(R.string.error_bad_pass_message));
            return;
        }

        // The runnable fires after 10 * 1000 = 10000 ms; cancelling the dialog removes it before
        // it can call login.
        if (isScreenLocked()) {
            showAuthorizeDialog();
            mWaitHandler.postDelayed(mWaitRunnable, 10 * 1000);
        } else {
            viewModel.login(mEmail, mPassword);
        }
    }

    private void showAuthorizeDialog() {
        // The null check keeps a single dialog. closeAuthorizationDialog resets the field, so the
        // next show builds a fresh one.
        if (mDialogAuthorization == null && isAdded()) {
            mDialogAuthorization = DialogUtils.createDefaultProgressDialog(getActivity(), R.string.progress_dialog_authorization, (dialog, which) -> {
                mWaitHandler.removeCallbacks(mWaitRunnable);
                viewModel.cancelLogin();
                closeAuthorizationDialog();
            });
            try {
                mDialogAuthorization.show();
            } catch (Exception e) {
            }
        }
    }

    private void closeAuthorizationDialog() {
        try {
            if (mDialogAuthorization != null && mDialogAuthorization.isShowing()) {
                mDialogAuthorization.dismiss();
            }
        } catch (Exception e) {
        }
        // Cleared even when dismiss threw, so a later showAuthorizeDialog is never blocked by a
        // stale reference.
        mDialogAuthorization = null;
    }

    @Override
    public void onDestroy() {
        Utils.hideKeyboard(getActivity());
        // Removes a pending delayed login so it cannot run after the fragment is gone.
        mWaitHandler.removeCallbacks(mWaitRunnable);
        super.onDestroy();
        getLifecycle().removeObserver(viewModel);
        getLifecycle().removeObserver(serversViewModel);
    }
}
