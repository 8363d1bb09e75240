/*
 * Shows either a signed-in account panel or a guest sign-in form, chosen by whether PrefUtils
 * holds a username, and routes the buttons to authentication, logout, profile refresh,
 * registration, pricing and activation-email tasks. initViews (from onCreateView) must run before
 * setAuthUserViews or setGuestViews, because both touch the view fields it fills. Redraws arrive
 * through the ACTION_UPDATE_VIEWS broadcast, which is received only between onStart and onStop.
 * The resend-activation button is disabled after each resend and re-enabled by an alarm broadcast;
 * that receiver lives from onCreate to onDestroy, and the enabled state is also persisted so a
 * freshly inflated view picks it up.
 */
package com.jaltatec.wasel.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatec.wasel.MainActivity;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.tasks.AuthenticationTask;
import com.jaltatec.wasel.tasks.FlushUserFromServerTask;
import com.jaltatec.wasel.tasks.ObtainProfileDataTask;
import com.jaltatec.wasel.tasks.ResendActivationEmailTask;
import com.jaltatec.wasel.utils.AlarmHelper;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

public class FragmentLogin extends Fragment implements View.OnClickListener, TextWatcher {

	public static final String PATTERN_PASS = "[a-zA-Z0-9._@-]{1,}$";

	/**
	 * Both sent by this fragment on logout and filtered for by mUpdateViewsReceiver.
	 */
	public static final String ACTION_UPDATE_VIEWS =
			Settings.getActionUpdateViews();

	/**
	 * Argument keys read by checkIsAutoLoginExpected; the login and password are used only when
	 * the flag is true.
	 */
	public static String ARG_LOGIN_IMMEDIATE = "login_immediate";
	public static String ARG_USER_LOGIN = "user_login";
	public static String ARG_USER_PASS = "user_pass";

	/**
	 * Lets mUpdateViewsReceiver tell a logout broadcast apart so it never opens the inactive-user
	 * dialog for it.
	 */
	public static String EXTRA_IS_LOGOUT_ACTION = "extra_is_logout_action";

	private Button mLogBtn, mRegUpdateBtn, mPricing;
	private Button buttonResendActivation;
	private EditText mUsername, mPass;
	private TextView mUserText, mPassText;
	private TextView mTextPaymentHistoryHint;
	private ImageButton mRefreshBtn;

	private View authLayout, guestLayout;
	private LinearLayout inactiveUserNotificationLayout;

	/**
	 * Picks a success or failure message and shows it in a simple dialog, skipped entirely when
	 * getActivity() returns null because the fragment is no longer attached.
	 */
	private ResendActivationEmailTask.RequestListener resendRequestListener =
			new ResendActivationEmailTask.RequestListener() {

		@Override
		public void requestCompleted(boolean success) {
			int messageResId;

			if (success) {
				messageResId = R.string.email_resended_success;
			} else {
				messageResId = R.string.email_resended_failure;
			}

			Activity activity = getActivity();

			if (activity != null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.dialog_simple_layout, null);
				TextView dialogMessageView = dialogView.findViewById(R.id.text);
				dialogMessageView.setText(messageResId);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setView(dialogView);
				builder.setTitle(R.string.dialog_title_message);
				builder.setPositiveButton(android.R.string.ok, null);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	};

	/**
	 * With a stored username it draws the signed-in views and then either refreshes the profile
	 * (active user) or warns about the inactive account (unless the broadcast came from logout);
	 * with none it draws guest views.
	 */
	public BroadcastReceiver mUpdateViewsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ACTION_UPDATE_VIEWS)) {
				if (PrefUtils.getUsername(getActivity()) != null) {
					setAuthUserViews();

					boolean isLogoutAction = intent.getBooleanExtra(EXTRA_IS_LOGOUT_ACTION, false);

					if (PrefUtils.isUserActive(context)) {
						new ObtainProfileDataTask(getActivity(), FragmentLogin.this).execute();
					} else if (!isLogoutAction) {
						showInactiveUserNotificationDialog(context);
					}
				} else {
					setGuestViews();
				}
			}
		}
	};

	/**
	 * Registered in onCreate rather than onStart so the alarm can re-enable the button even while
	 * the fragment is stopped; the persisted flag is set as well so initViews restores it on a new
	 * view.
	 */
	private BroadcastReceiver mEnableButtonReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action != null && action.equals(AlarmHelper.ACTION_ALARM_ENABLE_RESEND_EMAIL)) {
				PrefUtils.setResendEmailButtonActive(context, true);
				buttonResendActivation.setEnabled(true);
			}
		}
	};

	/**
	 * Both buttons refresh the profile so the panel reflects the current activation state; the
	 * send-activation button is offered only while the resend flag allows it, so right after a
	 * resend the dialog has just a close button.
	 */
	private void showInactiveUserNotificationDialog(final Context context) {
		DialogInterface.OnClickListener closeClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new ObtainProfileDataTask(context, FragmentLogin.this).execute();
			}
		};

		DialogInterface.OnClickListener resendActivationClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new ObtainProfileDataTask(context, FragmentLogin.this).execute();
				resendActivationEmail(context);
			}
		};

		View dialogLayout =
				getActivity().getLayoutInflater().inflate(R.layout.dialog_simple_layout, null);
		TextView dialogTextView = dialogLayout.findViewById(R.id.text);
		dialogTextView.setText(R.string.inactive_dialog_message);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_title_message);
		builder.setView(dialogLayout);
		builder.setPositiveButton(R.string.inactive_dialog_btn_close, closeClickListener);

		if (PrefUtils.isResendEmailButtonActive(getActivity())) {
			builder.setNegativeButton(
					R.string.inactive_dialog_btn_send_activation,
					resendActivationClickListener);
		}

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with the unregister in onDestroy; the two must stay in the same lifecycle pair or
		// the receiver leaks or is unregistered twice.
		getActivity()
				.registerReceiver(
						mEnableButtonReceiver,
						new IntentFilter(AlarmHelper.ACTION_ALARM_ENABLE_RESEND_EMAIL));
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mEnableButtonReceiver);

		super.onDestroy();
	}

	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_login, null, false);

		initViews(view);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Views already exist here, since onCreateView runs before onStart.
		getActivity().registerReceiver(mUpdateViewsReceiver, new IntentFilter(ACTION_UPDATE_VIEWS));

		if (PrefUtils.getUsername(getActivity()) != null) {
			new ObtainProfileDataTask(getActivity(), this).execute();
			setAuthUserViews();
		} else {
			setGuestViews();
			checkIsAutoLoginExpected();
		}
	}

	/**
	 * Signs in with credentials passed as fragment arguments, only when the immediate-login flag
	 * is set and both the login and password are present.
	 */
	private void checkIsAutoLoginExpected() {
		Bundle args = getArguments();

		if (args != null && args.getBoolean(ARG_LOGIN_IMMEDIATE)) {
			String email = args.getString(ARG_USER_LOGIN);
			String pass = args.getString(ARG_USER_PASS);

			if (email != null && pass != null && getActivity() != null) {
				// Runs once: a later start (after a logout, say) does not sign in again.
				args.remove(ARG_LOGIN_IMMEDIATE);
				new AuthenticationTask(getActivity()).execute(email, pass);
			}
		}
	}

	@Override
	public void onStop() {
		getActivity().unregisterReceiver(mUpdateViewsReceiver);

		super.onStop();
	}

	private void initViews(final View view) {
		// Only the login, register and refresh buttons get listeners here; pricing, the payment
		// hint and resend are wired or cleared per state by setAuthUserViews and setGuestViews.
		mLogBtn = view.findViewById(R.id.login_logout);
		mRegUpdateBtn = view.findViewById(R.id.register);
		mPricing = view.findViewById(R.id.pricing);
		mUsername = view.findViewById(R.id.username);
		mPass = view.findViewById(R.id.password);
		mPassText = view.findViewById(R.id.password_text);
		mUserText = view.findViewById(R.id.username_text);
		mTextPaymentHistoryHint = view.findViewById(R.id.lbl_payment_history_hint);
		authLayout = view.findViewById(R.id.is_auth);
		guestLayout = view.findViewById(R.id.is_guest);
		mLogBtn.setOnClickListener(this);
		mRegUpdateBtn.setOnClickListener(this);
		mRefreshBtn = view.findViewById(R.id.btnRefresh);
		mRefreshBtn.setOnClickListener(this);
		inactiveUserNotificationLayout =
				view.findViewById(R.id.layout_notification_inactive);
		buttonResendActivation = inactiveUserNotificationLayout
				.findViewById(R.id.btn_resend_activation_email);
		boolean isResendActivationEnabled =
				PrefUtils.isResendEmailButtonActive(getActivity());
		buttonResendActivation.setEnabled(isResendActivationEnabled);
	}

	/**
	 * Switches to the signed-in layout: the register button becomes refresh, the input fields are
	 * cleared and their pattern check is detached so nothing is validated while signed in.
	 */
	public void setAuthUserViews() {
		authLayout.setVisibility(View.VISIBLE);
		guestLayout.setVisibility(View.GONE);

		mLogBtn.setText(getResources().getString(R.string.logout));
		mLogBtn.setBackgroundResource(R.drawable.button_logout_background);

		mPricing.setVisibility(View.VISIBLE);
		mPricing.setOnClickListener(this);

		mRegUpdateBtn.setText(getResources().getString(R.string.refresh));

		// Clearing while the watcher may still be attached does no harm, since afterTextChanged
		// ignores empty text.
		mUsername.setText("");
		mPass.setText("");

		mRefreshBtn.setVisibility(View.VISIBLE);

		mUserText.setText(PrefUtils.getUsername(getActivity()));

		mUsername.removeTextChangedListener(this);
		mPass.removeTextChangedListener(this);

		String paymentHistoryHintText = getString(R.string.lbl_hint_payment_history);
		mTextPaymentHistoryHint.setText(Html.fromHtml(paymentHistoryHintText));
		mTextPaymentHistoryHint.setVisibility(View.VISIBLE);
		mTextPaymentHistoryHint.setOnClickListener(this);

		// An inactive account shows the notification strip with a live resend button whose enabled
		// state comes from the persisted flag; an active one hides it and drops the click
		// listener.
		if (!PrefUtils.isUserActive(getActivity())) {
			inactiveUserNotificationLayout.setVisibility(View.VISIBLE);

			buttonResendActivation.setOnClickListener(this);
			boolean isResendActivationEnabled =
					PrefUtils.isResendEmailButtonActive(getActivity());
			buttonResendActivation.setEnabled(isResendActivationEnabled);
		} else {
			inactiveUserNotificationLayout.setVisibility(View.GONE);
			buttonResendActivation.setOnClickListener(null);
		}
	}

	/**
	 * Switches to the guest layout and attaches the password-pattern check to both input fields.
	 */
	public void setGuestViews() {
		authLayout.setVisibility(View.GONE);
		guestLayout.setVisibility(View.VISIBLE);

		mLogBtn.setText(getResources().getString(R.string.login));
		mLogBtn.setBackgroundResource(R.drawable.button_selector);

		mPricing.setVisibility(View.GONE);
		mPricing.setOnClickListener(null);

		mRegUpdateBtn.setText(getResources().getString(R.string.register));

		mRefreshBtn.setVisibility(View.GONE);

		mUserText.setText("");
		mPassText.setText("");

		// Removed first, so repeated guest redraws attach the check only once.
		mPass.removeTextChangedListener(this);
		mUsername.removeTextChangedListener(this);
		mPass.addTextChangedListener(this);
		mUsername.addTextChangedListener(this);

		mTextPaymentHistoryHint.setVisibility(View.GONE);
		mTextPaymentHistoryHint.setOnClickListener(null);

		inactiveUserNotificationLayout.setVisibility(View.GONE);
	}

	/**
	 * Only ever hides the inactive-user strip; it never shows it, which stays up to
	 * setAuthUserViews.
	 */
	public void checkUserIsActive() {
		Activity activity = getActivity();

		if (activity != null && PrefUtils.isUserActive(activity)) {
			inactiveUserNotificationLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the connection service to stop by broadcast and records the disconnected state in
	 * preferences.
	 */
	private void disconnect() {
		Intent stopService = new Intent(FragmentConnection.ACTION_STOP_SERVICE);
		getActivity().sendBroadcast(stopService);
		PrefUtils.setConnected(getActivity(), false);
	}

	@Override
	public void onClick(View v) {
		int clickedViewId = v.getId();

		if (clickedViewId == R.id.login_logout) {
			// A stored username means this button acts as logout; otherwise it signs in from the
			// typed fields.
			if (PrefUtils.getUsername(getActivity()) != null) {
				// The username is read and handed to the task before removeUsername runs just
				// below, so the task still gets it.
				new FlushUserFromServerTask(getActivity()).execute(
		                PrefUtils.getUsername(getActivity()));

				PrefUtils.removePassword(getActivity());
				PrefUtils.removeUsername(getActivity());
				PrefUtils.removeSessionID(getActivity());
				PrefUtils.setFreeVersion(getActivity(), true);
				disconnect();

				// Username is already removed here, so the receiver takes its guest branch; the
				// logout extra still guards the inactive-user dialog.
				getActivity()
						.sendBroadcast(new Intent(ACTION_UPDATE_VIEWS)
								.putExtra(EXTRA_IS_LOGOUT_ACTION, true));
			} else if (!TextUtils.isEmpty(mUsername.getText())
					&& !TextUtils.isEmpty(mPass.getText())) {
				new AuthenticationTask(getActivity()).execute(
		                mUsername.getText().toString(),
		                mPass.getText().toString());
			} else {
				// Empty fields get the same title and message as text failing the pattern check.
				ApplicationManager.showAlertDialog(getActivity(),
						getString(R.string.error_no_internet_connection_title),
						getString(R.string.error_bad_pass_message));
			}
		} else if (clickedViewId == R.id.register) {
			// When signed in this button is labelled refresh: it flushes the user on the server
			// and signs in again with the stored username and password.
			if (PrefUtils.getUsername(getActivity()) != null) {
				new FlushUserFromServerTask(getActivity()).execute(PrefUtils
						.getUsername(getActivity()));
				new AuthenticationTask(getActivity()).execute(PrefUtils
		                .getUsername(getActivity()), PrefUtils
		                .getPassword(getActivity()));
			} else {
				Fragment regFragment = new FragmentRegister();
				(((MainActivity) getActivity())).addFragment(regFragment,
						R.layout.fragment_registration);
			}
		} else if (clickedViewId == R.id.btnRefresh) {
			// Reloads profile data, passing this fragment to the task.
			new ObtainProfileDataTask(getActivity(), this).execute();
        } else if (clickedViewId == R.id.pricing) {
        	// Passes 0 as the second argument, where other calls pass a layout id.
        	Fragment fragmentPricing = new FragmentPricing();
        	((MainActivity) getActivity()).addFragment(fragmentPricing, 0);
        } else if (clickedViewId == R.id.lbl_payment_history_hint) {
        	showSiteMainPage();
        } else if (clickedViewId == R.id.btn_resend_activation_email) {
        	resendActivationEmail(getActivity());
        }
    }

	/**
	 * Disables resending in both the persisted flag and the button before setting the alarm, so a
	 * second tap cannot fire before the alarm broadcast re-enables it through
	 * mEnableButtonReceiver.
	 */
	private void resendActivationEmail(Context context) {
		PrefUtils.setResendEmailButtonActive(context, false);
		buttonResendActivation.setEnabled(false);

		AlarmHelper.setAlarmToEnableResendEmailButton(context);

		// Sends the stored username and session ID; results come back to resendRequestListener.
		new ResendActivationEmailTask(resendRequestListener, context).execute(
				PrefUtils.getUsername(context), PrefUtils.getSessionID(context));
	}

	private void showSiteMainPage() {
		// Any failure to start the view intent, such as no app handling the URL, becomes a toast
		// instead of a crash.
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(Settings.getUrlSiteHome()));
			startActivity(i);
		} catch (Throwable e) {
			Toast.makeText(
					getActivity(),
					R.string.message_no_browser_available,
					Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
	}

	/**
	 * Shared by both input fields and checks the whole text after every edit; typing "ab c" alerts
	 * at the space and again on each further keystroke while the space remains.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (!TextUtils.isEmpty(s)
		        && !s.toString().matches(PATTERN_PASS) && isAdded()) {
			ApplicationManager
                    .showAlertDialog(getActivity(),
                            getString(R.string.error_no_internet_connection_title),
                            getString(R.string.error_bad_pass_message));
		}
	}
}
