/*
 * Logs a user in against the parent server address. onPreExecute shows a progress dialog and wipes
 * the stored credentials. doInBackground sends the username and password in a GET and returns the
 * body and the first cookie. onPostExecute saves the session on an ok status or shows the server's
 * error. Failures from either step are kept in mExp and shown as an alert at the end, and the
 * dialog is registered with the injected DialogManager and detached on completion or cancellation.
 */
package com.jaltatec.wasel.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.fragments.FragmentLogin;
import com.jaltatec.wasel.managers.DialogManager;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.MySSLSocketFactory;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;
import com.jaltatec.wasel.utils.TaskProgressDialog;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.inject.Inject;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AuthenticationTask extends AsyncTask<String, Void, String[]> implements Serializable {
	/** When this class is used with java serialization then specify the serialVersionUID. */
	private static final long serialVersionUID = 3542817991655551062L;
	/**
	 * Positions in the two-slot array that doInBackground returns: the JSON body first, then the
	 * cookie.
	 */
	public final static int RESPONSE_CONTENT_INDEX = 0;
	public final static int RESPONSE_COOKIE_INDEX = 1;
	public static final String STATUS_FIELD = "status";
	public static final String STATUS_OK = "ok";
	public static final String STATUS_ERROR = "error";
	public static final String STATUS_ACTIVE = "active";
	public static final String PROGRESS_TEXT = "Authorization...";
	private Exception mExp;
	private String mUsername, mPass;
	private String mAddress;
	private TaskProgressDialog mDialog;
	private Context ctx;
	@Inject DialogManager mDialogManager;

	public AuthenticationTask(Context ctx) {
		this.ctx = ctx;
		mAddress = ParentServerTable.getInstance().getAddress(ctx);
		App.getInstance().component().inject(this);
	}

	@Override
	protected void onPreExecute() {
		mDialog = ApplicationManager.showProgressDialog(ctx, ctx.getString(R.string.progress_dialog_authorized), this, true);
		mDialogManager.attach(mDialog);

		// Credentials are wiped before the request, so any failed attempt leaves the user logged
		// out and inactive.
		PrefUtils.removePassword(ctx);
		PrefUtils.removeSessionID(ctx);
		PrefUtils.removeUsername(ctx);

		PrefUtils.setUserActive(ctx, false);
	}

	@Override
	protected String[] doInBackground(String... params) {
		// Without a connection the task returns null with mExp set, so onPostExecute only shows
		// that alert.
		if(!ApplicationManager.checkInternet(ctx)) {
			mExp = new IllegalStateException(ctx.getString(R.string.error_no_internet_connection));
			return null;
		} else {
			String[] output;
			mUsername = params[0];
			mPass = params[1];
			// The inner format fills the template with the server address. The auth path is then
			// appended, and the outer format fills the result with the URI-encoded username and
			// password, in that order.
			String url = String.format(Locale.UK, String.format(Locale.getDefault(), Settings.getUrlTemplate(), mAddress) + Settings.getUrlAuth(), Uri.encode(mUsername), Uri.encode(mPass));
			try {
				output = new String[2];
				HttpResponse resp = authorize(url);
				//response contains next data: json in raw text and cookie
				output[RESPONSE_CONTENT_INDEX] = EntityUtils.toString(resp.getEntity(), "utf8");
				// Only the first Set-Cookie header is kept. With none, the cookie slot stays null
				// and null is later saved as the session ID.
				Header[] headers = resp.getHeaders("Set-Cookie");
				if (headers.length > 0) {
					output[RESPONSE_COOKIE_INDEX] = resp.getHeaders("Set-Cookie")[0].getValue();
				}
				return output;
			} catch (Exception e) {
				mExp = e;
				return null;
			}
		}
	}

	@Override
	protected void onPostExecute(String[] result) {
		mDialogManager.detach(mDialog);
		if(result != null) {
			JSONObject mObj;
			try {
				mObj = new JSONObject(result[RESPONSE_CONTENT_INDEX]);
				// Success needs a status field exactly equal to ok. Any other status with no error
				// field shows nothing.
				if(mObj.has(STATUS_FIELD) && mObj.getString(STATUS_FIELD).equals(STATUS_OK)) {
					PrefUtils.setSessionID(ctx, result[RESPONSE_COOKIE_INDEX]);
					PrefUtils.setPassword(ctx, mPass);
					PrefUtils.setUsername(ctx, mUsername);

					// getBoolean throws if active is missing or is not a boolean. By then the
					// session, password and username are saved, but the broadcast is skipped and
					// the exception is shown below.
					boolean isUserActive = mObj.getBoolean(STATUS_ACTIVE);
					PrefUtils.setUserActive(ctx, isUserActive);
					PrefUtils.setFreeVersion(ctx, false);

					Intent intent = new Intent(FragmentLogin.ACTION_UPDATE_VIEWS);
					ctx.sendBroadcast(intent);
					mDialog.dismiss();
				} else if (mObj.has(STATUS_ERROR)) {
					mDialog.dismiss();
					ApplicationManager.showAlertDialog(ctx, "Error !", mObj.getString(STATUS_ERROR));
				}
			} catch (Exception e) {
				mExp = e;
			}

		}
		// mExp may come from doInBackground or from parsing the reply here.
		if(mExp != null) {
			ApplicationManager.showAlertDialog(ctx, mExp.getClass().getSimpleName(), mExp.getMessage());
			mExp.printStackTrace();
		}
	}

	private HttpResponse authorize(String link) throws IOException, URISyntaxException, IllegalArgumentException {
		HttpClient client = new DefaultHttpClient();
		URI uri = URI.create(link);
		HttpGet get = new HttpGet(uri);
		return MySSLSocketFactory.sslClient(client).execute(get);
	}

	public Exception getException() {
		return mExp;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		mDialogManager.detach(mDialog);
	}

	@Override
	protected void onCancelled(String[] strings) {
		super.onCancelled(strings);
		mDialogManager.detach(mDialog);
	}
}
