/*
 * Runs one VPN start attempt off the UI thread. doInBackground first checks the stored session and
 * logs in again if needed, then requests connection details for each given server name in turn
 * until one yields a VPN profile. Each reply is turned into a Server by updateInfo, which may
 * first open an SSH tunnel and then point the server at the local forwarding host and port.
 * Failures are kept in mExp rather than thrown, and onPostExecute hands any profile to the
 * fragment, reports mExp and drops its references. When the context is the OpenVPNService, the
 * progress, status and result dialogs are skipped.
 */
package com.jaltatec.wasel.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jcraft.jsch.JSchException;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.de.blinkt.openvpn.VpnProfile;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.dialogs.ProgressDialogFragment;
import com.jaltatec.wasel.fragments.FragmentConnection;
import com.jaltatec.wasel.models.Server;
import com.jaltatec.wasel.parsers.VPNProfileFactory;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.Base64;
import com.jaltatec.wasel.utils.MySSLSocketFactory;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.SSHHelper;
import com.jaltatec.wasel.utils.Settings;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StartVPNConnectionTask extends AsyncTask<String[], Void, VpnProfile> implements Serializable {

    private static final long serialVersionUID = -555482272987699108L;
    private static final String tag = StartVPNConnectionTask.class.getSimpleName();


    /**
     * JSON keys read from the connect reply by updateInfo and establishingVPNConnection. PORT and
     * SSH_REMOTE_PORT name the same key.
     */
    public static final String SSH_SERVER_PORT = "ssh_server_port";
    public static final String CA_CERT = "ca_cert";
    public static final String USERNAME = "username";
    public static final String VPN_PASSWORD = "vpn_password";
    public static final String PROTO = "proto";
    public static final String REMAINING_TIME = "remaining_time";
    public static final String OUT_IP = "out_ip";
    public static final String ADDRESS = "address";
    public static final String PORT = "port";
    public static final String SSH_USERNAME = "ssh_user_name";
    public static final String SSH_PRIVATE_KEY = "ssh_user_key";
    public static final String SSH_REMOTE_PORT = "port";

    private Context mCtx;
    private FragmentConnection mFragment;
    private ProgressDialogFragment mDialog;
    /**
     * Set by doInBackground on parse, I/O, JSON or state failures, including the no-profile case,
     * and read in onPostExecute to choose the error dialog.
     */
    private Exception mExp;
    /**
     * Copy of the first parameter array: the candidate server names, tried in order.
     */
    private String[] mNames;
    /**
     * Starts as the stored parent server address and is replaced by params[1][0] when a second
     * array is passed. It fills the host slot of the URL template and is saved as the last server
     * address.
     */
    private String mAddress;


    /**
     * From the connection screen's activity, whose FragmentConnection (MainActivity's tag) gets
     * the profile; from the VPN service there is no screen.
     */
    public StartVPNConnectionTask(Context ctx) {
        this(ctx, ctx instanceof Activity ? (FragmentConnection) ((Activity) ctx).getFragmentManager()
                .findFragmentByTag(FragmentConnection.class.getSimpleName()) : null);
    }

    public StartVPNConnectionTask(Context ctx, FragmentConnection fragment) {
        this.mCtx = ctx;
        this.mFragment = fragment;
        // Read here so onPreExecute can show the address in the progress message before the
        // background work starts.
        ParentServerTable parentTable = ParentServerTable.getInstance();
        mAddress = parentTable.getAddress(mCtx);
    }

    @Override
    protected void onPreExecute() {
        // Started by the service there is no screen, so mDialog stays null and onPostExecute has
        // nothing to dismiss.
        if (mCtx instanceof OpenVPNService) {
            // Do nothing.
        } else if (mFragment.getActivity() != null) {
            // The address shown is the one read in the constructor, since a params override is
            // applied only later in the background.
            mDialog = ApplicationManager.showProgressDialog(mFragment.getActivity(),
                    String.format(Locale.getDefault(), mFragment.getString(R.string.progress_dialog_esteblising_connection),
                    mAddress), this);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected VpnProfile doInBackground(String[]... params) {
        VpnProfile profile = null;
        try {
            // The session is checked before every connect. If the stored cookie no longer returns
            // profile data with end_paid, a fresh login stores a new cookie before the connect
            // request sends it.
            if (!currentSessionIdIsValid()) {
                obtainNewSessionId();
            }
            profile = establishingVPNConnection(params);
            // A null profile means every name was tried without a result, or the list was empty.
            // It is turned into an error so onPostExecute reports it.
            if (null == profile) {
                throw new IllegalStateException(mCtx.getString(R.string.message_unknown_server_error));
            }
            Log.d(tag, profile.toRichString("Response from iWasel server"));
        } catch (ParseException e) {
            mExp = e;
            e.printStackTrace();
        } catch (IOException e) {
            mExp = e;
            e.printStackTrace();
        } catch (JSONException e) {
            mExp = e;
            e.printStackTrace();
        } catch (IllegalStateException e) {
            mExp = e;
            e.printStackTrace();
        }

        return profile;
    }

    /**
     * Runs the authentication task synchronously on this background thread by calling its
     * doInBackground directly. The cookie is saved only when the reply's JSON has status ok;
     * otherwise the connect goes ahead with the old cookie.
     */
    private void obtainNewSessionId() throws ParseException, IOException, JSONException {
        AuthenticationTask task = new AuthenticationTask(mCtx);
        String[] response = task.doInBackground(ApplicationManager.getUsername(mCtx), ApplicationManager.getPassword(mCtx));
        if (null != response) {
            JSONObject mObj = new JSONObject(response[AuthenticationTask.RESPONSE_CONTENT_INDEX]);
            if (mObj.has("status")
                    && mObj.getString("status").equals("ok")) {
                ApplicationManager.setSessionID(mCtx, response[AuthenticationTask.RESPONSE_COOKIE_INDEX]);
            }
        } else {
            // A null response means the login failed outright. The message comes from the task's
            // exception, or a generic server-error text when there is none, and is shown in an
            // alert posted to the activity's UI thread.
            Exception e = task.getException();
            final String message = (null != e) ? e.getLocalizedMessage()
                    : mCtx.getString(R.string.message_unknown_server_error);
            if (null != message) {
                if (null != mCtx) {
                    Activity activity = mFragment.getActivity();
                    if (null != activity) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.setMessage(message);
                                builder.create().show();
                            }
                        });
                    }
                }
            }
        }
    }

    private boolean currentSessionIdIsValid() throws ParseException, IOException, JSONException {
        // Calls the profile task's doInBackground in-line. The session counts as valid only if a
        // reply came back and its JSON has an end_paid key; a null reply, or one without that key,
        // triggers a new login.
        ObtainProfileDataTask task = new ObtainProfileDataTask(mCtx, null);
        String response = task.doInBackground();
        if ((null != response) && (new JSONObject(response).has("end_paid"))) {
            return true;
        }
        return false;
    }

    private VpnProfile establishingVPNConnection(String[]... params)
            throws IOException, IllegalStateException, JSONException {
        VpnProfile profile = null;
        // Checked before any request, so with no connectivity the task fails with a no-internet
        // message and no server is tried.
        if (!ApplicationManager.checkInternet(mCtx)) {
            throw new IllegalStateException(mCtx.getString(R.string.error_no_internet_connection));
        }
        // params[0] holds the server names; params[1][0], when present, overrides the host address
        // for all of them.
        mNames = Arrays.copyOf(params[0], params[0].length);
        if (params.length > 1) {
            mAddress = params[1][0];
        }
        for (int i = 0; i < mNames.length; i++) {
            final String name = mNames[i];
            if (mCtx instanceof OpenVPNService) {
                // Do nothing.
            } else if (mFragment.getActivity() != null) {
                    // Posts a status update to the UI thread for each name tried, with state 3 and
                    // the start title naming that server.
                    mFragment.getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mFragment.updateViews(new UpdateViewEvent(
                                    false,
                                    3,
                                    String.format(Locale.UK, mFragment.getString(R.string.start_vpn_title), name)));
                        }
                    });
            }
            // The template is formatted twice: first its host slot takes mAddress, then the
            // appended connect suffix's placeholder takes the current server name, giving one URL
            // per name.
            String pattern = String.format(Locale.getDefault(), Settings.getUrlTemplate(), mAddress) + Settings.getUrlConnect();
            String url = String.format(Locale.getDefault(), pattern, mNames[i]);
            Log.i(tag, "Start connection url - " + url);
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            // Sends the session cookie stored by obtainNewSessionId or by an earlier login.
            get.setHeader("Cookie", ApplicationManager.getSessionID(mCtx));
            // Executes through the client returned by MySSLSocketFactory.sslClient, not the plain
            // client created above.
            HttpResponse resp = MySSLSocketFactory.sslClient(client).execute(get);
            Log.d(tag, "use_vpn resolved");
            String json = EntityUtils.toString(resp.getEntity());
            // The response carries VPN credentials and the SSH key, so its body is not logged
            Log.d(tag, "Start VPN connection task responded");
            // The last server name and address are saved before parsing, so they change even when
            // this reply turns out to be an error.
            ApplicationManager.setLastServerName(mCtx, mNames[i]);
            ApplicationManager.setLastServerAddress(mCtx, mAddress);
            JSONObject object = new JSONObject(json);
            Server server = new Server(mNames[i]);
            // updateInfo throws on an error status, which leaves the loop, so no later names are
            // tried after a server error. The loop moves on only when the factory returns null.
            server = updateInfo(server, object);
            boolean useSSH = PrefUtils.isUseSSH(mCtx);
            if (useSSH) {
                // With SSH on, the profile points at the local tunnel end. This extra route sends
                // traffic for the real server address (a single-host mask) via the normal gateway
                // instead.
                String customConfigOptions = new StringBuilder()
                        .append("route ")
                        .append(object.getString(ADDRESS))
                        .append(" 255.255.255.255 net_gateway")
                        .toString();
                profile = VPNProfileFactory.createVPNProfile(server, customConfigOptions);
            } else {
                profile = VPNProfileFactory.createVPNProfile(server, null);
            }
            // Stops at the first name that yields a profile; if none does, the last null is
            // returned.
            if (null != profile) {
                break;
            }
        }
        return profile;
    }

    @Override
    protected void onPostExecute(VpnProfile result) {
        // Dismissed only when the dialog exists and is still added to its activity.
        if ((null != mDialog) && (mDialog.isAdded())) {
            mDialog.dismiss();
        }
        if (result != null) {
            mFragment.startVPN(result, mCtx);
        }
        // Cleared on every outcome, success or failure.
        ApplicationManager.setNowRunAuthomatically(mCtx, false);
        if (mExp != null) {
            if (!(mCtx instanceof OpenVPNService)) {
                // Only this exact server message, compared without case, gets the dedicated
                // session dialog. Any other failure gets the generic dialog showing the
                // exception's class name and message.
                if ("Session with this user is already running".equalsIgnoreCase(mExp.getMessage())) {
                    if (mFragment.getActivity() != null) {
                        ApplicationManager.showAlertSessionDialog(mFragment.getActivity());
                    }
                } else {
                    ApplicationManager.showAlertDialog(mCtx, mExp.getClass().getSimpleName(), mExp.getMessage());
                }
            }
            // Any stored failure marks the app disconnected and, with a screen attached, resets
            // the view to the disconnected text with state 4.
            ApplicationManager.setConnected(mCtx, false);
            if (mCtx instanceof OpenVPNService) {
                // Do nothing.
            } else if (mFragment.isAdded()) {
                mFragment.updateViews(new UpdateViewEvent(false, 4, mFragment.getString(R.string.state_disconnected)));
            }
        }
        // Dropped after use so a retained task object no longer holds the context, fragment or
        // dialog.
        mCtx = null;
        mFragment = null;
        mDialog = null;
    }

    /**
     * Checks the status first: an error status throws with the server's error text, which becomes
     * mExp. With SSH on, it opens a tunnel from the base64-decoded UTF-8 private key to the
     * reply's address and port through ssh_server_port, then records the local forwarding host and
     * port. Without SSH, the reply's own address and port are used. The CA certificate is decoded
     * with the platform default charset.
     */
    private Server updateInfo(Server server, JSONObject obj) throws JSONException, IllegalStateException, UnsupportedEncodingException {
        if (obj.getString("status").equalsIgnoreCase("error")) {
            throw new IllegalStateException(obj.getString("error"));
        }
        boolean useSSH = PrefUtils.isUseSSH(mCtx);
        if (useSSH) {
            try {
                String encodedSSHKey = obj.getString(SSH_PRIVATE_KEY);
                byte[] decodedSSHKey = Base64.decode(encodedSSHKey);
                String SSHPrivateKey = new String(decodedSSHKey, "UTF-8");
                String SSHUsername = obj.getString(SSH_USERNAME);
                int serverPort = obj.getInt(SSH_SERVER_PORT);
                String tunnelRemoteHost = obj.getString(ADDRESS);
                int tunnelRemotePort = obj.getInt(PORT);
                SSHHelper.openSSHTunnel(SSHPrivateKey, SSHUsername, tunnelRemoteHost, tunnelRemotePort, serverPort);
            } catch (IOException | JSchException e) {
                e.printStackTrace();
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        server.setCaCrt(new String(Base64.decode(obj.getString(CA_CERT))));
        server.setUsername(obj.getString(USERNAME));
        server.setVpnPassword(obj.getString(VPN_PASSWORD));
        server.setOutIP(obj.getString(OUT_IP));
        server.setAddress(useSSH ? SSHHelper.SSH_FORWARDING_HOST : obj.getString(ADDRESS));
        final int port = useSSH ? SSHHelper.SSH_LOCAL_PORT : obj.getInt(PORT);
        server.setPort(port);
        server.setReminingTime(obj.getInt(REMAINING_TIME));
        server.setProto(obj.getString(PROTO));
        return server;
    }

    @Override
    protected void onCancelled(VpnProfile result) {
        ApplicationManager.setConnected(mCtx, false);
        mFragment.onStart();
        new FlushUserFromServerTask(mFragment).execute(
                ApplicationManager.getUsername(mCtx),
                ApplicationManager.getPassword(mCtx));
    }

    @Override
    protected void onCancelled() {
        ApplicationManager.setConnected(mCtx, false);
        mFragment.onStart();
        new FlushUserFromServerTask(mFragment).execute(
                ApplicationManager.getUsername(mCtx),
                ApplicationManager.getPassword(mCtx));
    }
}
