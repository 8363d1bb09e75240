/*
 * Drives a VPN connection from the app side. connect hands server addresses to a
 * StartVPNConnectionTask and posts a connecting status on the Otto bus. launchVPN checks and
 * registers a profile, runs optional root commands and posts the profile on the bus. onGotProfile
 * asks for any missing password and then starts OpenVPN on a new thread. The status is only stored
 * through setConnectionStatus and read back to decide on the no-servers dialog, and mContext is
 * replaced on each connect call.
 */
package com.jaltatec.wasel.managers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.de.blinkt.openvpn.VpnProfile;
import com.jaltatec.wasel.de.blinkt.openvpn.core.ProfileManager;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VPNLaunchHelper;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.tasks.StartVPNConnectionTask;
import com.jaltatec.wasel.utils.PrefUtils;

import java.io.IOException;

import javax.inject.Inject;

import timber.log.Timber;

public class VPNManager {
    /**
     * Set by launchVPN, and read by isUdp and the password dialog, so those need launchVPN to have
     * run first.
     */
    private VpnProfile mSelectedProfile;
	@Inject Bus mBus;
	private Context mContext;
	/**
	 * Becomes true once any su command exits with 0, and from then on launchVPN skips the chown
	 * step.
	 */
	private boolean mCmFixed = false;
	private VpnStatus.ConnectionStatus mConnectionStatus;

	public VPNManager(Context ctx) {
		mContext = ctx;
		App.getInstance().component().inject(this);
	}

	public void connect(String[] ip_address, Context ctx) {
		mContext = ctx;
		// The reconnect flag is cleared on every call, even when no addresses are given.
		PrefUtils.setShouldReconnect(ctx, false);
		Timber.d("Start connecting");
		if (ip_address != null) {
			StartVPNConnectionTask connectionTask = new StartVPNConnectionTask(ctx);
			connectionTask.execute(ip_address);
			// Posted right after the task starts, before any server has answered.
			mBus.post(VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
		} else {
			// With no addresses, a dialog appears only when the stored status is
			// LEVEL_NOTCONNECTED. A status that was never set stays null and shows nothing.
			if (mConnectionStatus == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
				showNotificationModalDialog(R.string.no_servers_available);
			}
		}
	}

	public VpnStatus.ConnectionStatus getConnectionStatus() {
		return mConnectionStatus;
	}

	public boolean isUdp() {
		return mSelectedProfile.isUseUdp();
	}

	public VpnProfile getSelectedProfile() {
		return mSelectedProfile;
	}

	public void setConnectionStatus(VpnStatus.ConnectionStatus connectionStatus) {
		mConnectionStatus = connectionStatus;
	}

	public void launchVPN(VpnProfile profile) {
		Timber.d("Launch VPN");
		ProfileManager pm = getProfileManager();
		mSelectedProfile = profile;
		// The profile is stored in the ProfileManager before it is checked, so a profile that
		// fails the check is still registered.
		pm.addProfile(profile);

		// checkProfile returns a string resource id. Anything other than no_error_found is shown
		// as the error message and stops the launch.
		int vpnok = profile.checkProfile(mContext);
		if (vpnok != R.string.no_error_found) {
			showConfigErrorDialog(vpnok);
			return;
		}
		
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean useCM9Fix = prefs.getBoolean("useCM9Fix", false);
		boolean loadTunModule = prefs.getBoolean("loadTunModule", false);
		
		
		if (loadTunModule) {
			executeSUCommand("insmod /system/lib/modules/tun.ko");

		}

		if (useCM9Fix && !mCmFixed) {
			executeSUCommand("chown system /dev/tun");

		}
		mBus.post(profile);

	}

	public void onGotProfile(VpnProfile profile) {
		// A null profile, as passed back from the password dialog, is looked up again by the last
		// saved server name.
		if (profile == null)
			profile = getProfileManager().getProfileByName(PrefUtils.getLastServerName(mContext));
		// needUserPWInput returns 0 when nothing is missing. Otherwise it returns a string
		// resource id naming the missing password, which askForPassword uses for its title and to
		// choose the field to fill.
		int needpw = profile.needUserPWInput(true);
		if (needpw != 0) {
			askForPassword(needpw);
		} else {
			final VpnProfile finalProfile = profile;
			new Thread(new Runnable() {
				public void run() {
					Timber.d("Start OpenVPNThread");
					VPNLaunchHelper.startOpenVpn(finalProfile, mContext);
				}
			}).start();
		}
	}

	private void askForPassword(final int id) {
		final EditText entry = new EditText(mContext);

		entry.setSingleLine();
		entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		entry.setTransformationMethod(new PasswordTransformationMethod());

		DialogInterface.OnClickListener passwordOKClickListener
				= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pw = entry.getText().toString();
				// R.string.password means the user password, and any other id fills the PKCS12
				// password. onGotProfile(null) then repeats the check, which can show another
				// prompt.
				if (id == R.string.password)
					mSelectedProfile.mTransientPW = pw;
				else
					mSelectedProfile.mTransientPCKS12PW = pw;

				onGotProfile(null);

			}
		};

		DialogInterface.OnClickListener passwordCancelClickListener
				= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		final Dialog d = new AlertDialog.Builder(mContext)
				.setTitle("Need " + mContext.getString(id))
				.setMessage("Enter the password for profile " + mSelectedProfile.mName)
				.setView(entry)
				.setPositiveButton(android.R.string.ok, passwordOKClickListener)
				.setNegativeButton(android.R.string.cancel, passwordCancelClickListener)

				.create();
		d.show();

	}

	private void executeSUCommand(String command) {

		ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
		try {
			Process p = pb.start();
			int ret = p.waitFor();

			if (ret == 0) {
				mCmFixed = true;
			}

		} catch (InterruptedException | IOException e) {
			// Failures are only printed, and launchVPN carries on either way.
			e.printStackTrace();
		}
	}

	private void showNotificationModalDialog(int message) {
		Timber.d("Show notification modal dialog");
		if(mContext != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setMessage(message);
			builder.create().show();
		}
	}

	private void showConfigErrorDialog(int vpnok) {
		AlertDialog.Builder d = new AlertDialog.Builder(mContext);
		d.setTitle(R.string.config_error_found);
		d.setMessage(vpnok);
		DialogInterface.OnClickListener errorDialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		};
		d.setPositiveButton(android.R.string.ok, errorDialogClickListener);
		d.show();
	}

	public ProfileManager getProfileManager() {
		return ProfileManager.getInstance(mContext);
	}
}
