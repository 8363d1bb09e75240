/*
 * Password reset screen in the account flow. The user enters an email, and submit passes it to a
 * fragment-scoped AccountViewModel. The view model's loading, error and success values then drive
 * a progress dialog and alert dialogs. Close and login buttons route through the parent flow, and
 * the close button is hidden when the flow says the screen cannot be closed.
 */
package com.jaltatec.wasel.ui.home.account;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.widget.AutoCompleteTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.DialogUtils;
import com.jaltatec.wasel.utils.Utils;

public class ForgotFragment extends FlowFragment {

    public static final String TAG = "ForgotFragment";

    private AutoCompleteTextView emailField;

    private String mEmail;
    private ProgressDialog mDialogAuthorization;
    private AccountViewModel viewModel;

    public static ForgotFragment newInstance() {
        return new ForgotFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_forgot, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.buttonClose).setOnClickListener(v -> openPage(AccountFlowFragment.PAGE_CLOSE));
        view.findViewById(R.id.buttonSubmit).setOnClickListener(v -> submitClick());
        view.findViewById(R.id.buttonLogin).setOnClickListener(v -> openPage(AccountFlowFragment.PAGE_LOGIN));

        emailField = view.findViewById(R.id.emailField);

        // Autofill hints and the autofill manager exist only from API 26, so older devices skip
        // this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            emailField.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
            emailField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);

            AutofillManager autofillManager = view.getContext().getSystemService(AutofillManager.class);
            if (autofillManager != null) {
                autofillManager.requestAutofill(emailField);
            }
        }

        if (isScreenLocked()) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
            view.findViewById(R.id.buttonClose).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
        }

        initViewModel();
    }

    private void initViewModel() {
        // The view model is scoped to this fragment, so it lives as long as the fragment, not the
        // activity.
        this.viewModel = ViewModelProviders.of(this).get(AccountViewModel.class);

        viewModel.getIsLoading().observe(this, isLoading -> {
            // Null values are ignored; true shows the progress dialog and false dismisses it.
            if (isLoading != null) {
                if (isLoading) {
                    showAuthorizeDialog();
                } else {
                    closeAuthorizationDialog();
                }
            }
        });

        viewModel.getError().observe(this, error -> {
            // isAdded is checked because showError needs the fragment's resources and context.
            if (error != null && isAdded()) {
                showError(error);
            }
        });

        viewModel.getIsSuccess().observe(this, success -> {
            if (success != null) {
                processResult(success);
            }
        });

        // The view model also observes this fragment's lifecycle until onDestroy removes it.
        getLifecycle().addObserver(viewModel);
    }

    private void showError(String error) {
        // An empty or null message is treated as a lost connection and shows the no-internet
        // alert.
        if (TextUtils.isEmpty(error)) {
            ApplicationManager.showAlertDialog(getActivity(), getString(R.string.error_no_internet_connection_title), getString(R.string.error_no_internet_connection));
        } else {
            ApplicationManager.showAlertDialog(getContext(), getString(R.string.error), error);
        }
    }

    private void showAuthorizeDialog() {
        // The dialog is built once and reused; its button cancels the request in the view model
        // and closes the dialog.
        if (mDialogAuthorization == null && isAdded()) {
            mDialogAuthorization = DialogUtils.createDefaultProgressDialog(getActivity(), R.string.progress_dialog_authorization, (dialog, which) -> {
                viewModel.cancelLogin();
                closeAuthorizationDialog();
            });
        }

        // Any exception from showing the dialog is swallowed.
        try {
            mDialogAuthorization.show();
        } catch (Exception ignored) {
        }
    }

    private void closeAuthorizationDialog() {
        try {
            if (mDialogAuthorization != null && mDialogAuthorization.isShowing())
                mDialogAuthorization.dismiss();
        } catch (Exception ignored) {
        }
    }

    private void submitClick() {
        mEmail = emailField.getText().toString().trim();
        viewModel.forgotPassword(mEmail);
    }

    @Override
    public void onDestroy() {
        Utils.hideKeyboard(getActivity());
        super.onDestroy();

        // Removing the observer pairs with addObserver in initViewModel.
        getLifecycle().removeObserver(viewModel);
    }

    private void processResult(@NonNull Boolean result) {
        // True shows the sent message and false the failure message, both under the reset-password
        // title.
        ApplicationManager.showAlertDialog(getActivity(), getString(R.string.reset_password),
                getString(result ? R.string.forgot_password_sent : R.string.forgot_password_failure));
    }

}
