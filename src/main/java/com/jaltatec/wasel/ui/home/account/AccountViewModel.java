/*
 * Runs the account screen. Most public actions post loading, start an AnchorPingManager scan for a
 * reachable anchor where needed, call NetworkManager, and turn the reply into posts on private
 * MutableLiveData that the screen reads through read-only getters. Login, registration and logout
 * also stop the VPN, close the smoke connection when it is enabled, and rewrite PrefUtils state
 * such as credentials, the free-version flag and certificates. The profile is cached in PrefUtils
 * with a load time, which lets obtainUserProfile skip the network. For the trial,
 * checkUserDeviceId decides whether it is offered and trialClick claims it.
 */
package com.jaltatec.wasel.ui.home.account;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.autofill.AutofillManager;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.managers.AnchorPingManager;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.pojo.responses.CheckDeviceIdResponse;
import com.jaltatec.wasel.pojo.responses.FreeVpnResponse;
import com.jaltatec.wasel.pojo.responses.GetFreeTimeResponse;
import com.jaltatec.wasel.pojo.responses.LoginResponse;
import com.jaltatec.wasel.pojo.responses.ProfileResponse;
import com.jaltatec.wasel.pojo.responses.RegistrationResponse;
import com.jaltatec.wasel.services.BatterySavingModeService;
import com.jaltatec.wasel.utils.AlarmHelper;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.FileUtils;
import com.jaltatec.wasel.utils.LogWriter;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;
import com.jaltatec.wasel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observer;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * Account-screen state for login, registration, password reset, profile, trial and resend-email
 * flows. Results reach the UI only through LiveData posted with postValue, so callbacks on any
 * thread may update it. Registers itself as the ConsumedPurchaseProvider network listener on construction and
 * unregisters in onCleared, so one live instance holds that slot at a time.
 */
public class AccountViewModel extends ViewModel implements LifecycleObserver, ConsumedPurchaseProvider.NetworkListener {
    /**
     * Key read from a JSON registration error body. If its value equals ERROR_INVALID_EMAIL, the
     * invalid-email text is used; any other value gives the duplicate-email text.
     */
    private final static String HTTP_KEY_EMAIL = "email";
    private final static String ERROR_INVALID_EMAIL = "invalid";

    /**
     * Filled by the component injection in the constructor. Several methods still check it for
     * null before using it.
     */
    @Inject
    NetworkManager mNetworkManager;
    /**
     * Latest device-check request. checkUserDeviceId cancels it before replacing it, and
     * isTrialLoading reads it.
     */
    private Call<CheckDeviceIdResponse> mDeviceCheckCall;

    /**
     * Set only by obtainUserProfile and cleared in its own ping callback, so cancelGetProfile can
     * stop a scan still in flight. The scans started by login, register and trialClick are not
     * held anywhere.
     */
    private AnchorPingManager anchorPingManager;
    /**
     * Each state pairs a private MutableLiveData, written with postValue, with a LiveData view of
     * the same object. The getters hand out the view, so observers cannot post.
     */
    private MutableLiveData<Boolean> _isLoading = new MutableLiveData<>();
    private LiveData<Boolean> isLoading = _isLoading;
    private MutableLiveData<String> _error = new MutableLiveData<>();
    private LiveData<String> error = _error;
    private MutableLiveData<Boolean> _isSuccess = new MutableLiveData<>();
    private LiveData<Boolean> isSuccess = _isSuccess;
    private MutableLiveData<Boolean> _isRegisterSuccess = new MutableLiveData<>();
    private LiveData<Boolean> isRegisterSuccess = _isRegisterSuccess;
    private MutableLiveData<ProfileResponse> _profile = new MutableLiveData<>();
    private LiveData<ProfileResponse> profile = _profile;
    private MutableLiveData<Boolean> _isTrialEnabled = new MutableLiveData<>();
    private LiveData<Boolean> isTrialEnabled = _isTrialEnabled;
    /**
     * Toggled rather than set on each registration success, so every post differs from the
     * previous value: false the first time, then true, false and so on.
     */
    private MutableLiveData<Boolean> _reloadServersEvent = new MutableLiveData<>();
    private LiveData<Boolean> reloadServersEvent = _reloadServersEvent;

    /**
     * Read once when the view model is built. The platform goes with the free-time and
     * device-check requests; site goes only with free-time.
     */
    private String androidPlatform = Settings.getPlatformName();
    private String site = Settings.getUrlSiteHome();

    /**
     * Code in free-time and device-check bodies that counts as success.
     */
    private static final int SUCCESS_RESPONSE_CODE = 0;
    public static final String ACTION_STOP_SERVICE = Settings.getActionStopService();
    /**
     * Free-time code that disables the trial and is reported as an already-used free voucher.
     */
    private static final int RESPONSE_CODE_5 = 5;
    /**
     * Days added to the current time to get the trial end stored by saveFinishTrialDate.
     */
    private static final int THREE_DAYS = 3;

    /**
     * Injection fills mNetworkManager. Registering as the listener means a later onFinish from
     * ConsumedPurchaseProvider reloads the profile through this instance.
     */
    public AccountViewModel() {
        App.getInstance().component().inject(this);
        ConsumedPurchaseProvider.getInstance().setNetworkListener(this);
    }

    /**
     * Builds the success callback for authorize. reconnect is the VPN state captured in login
     * before it disconnected, so only a tunnel that was up before login is restarted.
     */
    private Action1<LoginResponse> createAuthorizationAction(final boolean reconnect) {
        return loginResponse -> {
            _isLoading.postValue(false);

            log(String.format("Auth done WITH RESPONSE -> %s", loginResponse));
            // A missing or unauthorized response posts an error only when it carries one.
            // Otherwise loading just ends, with no success or error event.
            if (loginResponse == null || !loginResponse.isAuthorized()) {
                if (loginResponse != null && loginResponse.hasError()) {
                    String errorString = loginResponse.getError();


                    // Only this exact server text, compared ignoring case, is replaced by the
                    // localized string; any other server error is shown as sent.
                    if (errorString.equalsIgnoreCase("Your username and password were incorrect.")) {
                        errorString = App.getAppContext().getString(R.string.you_username_or_password_incorrect);
                    }

                    _error.postValue(errorString);
                }
            } else {
                // An authorized but inactive account posts false here rather than an error.
                _isSuccess.postValue(loginResponse.isActive());
                if (reconnect) {
                    reConnect();
                }
            }
        };
    }

    /**
     * Success handler passed to getUserProfile.
     */
    private Action1<ProfileResponse> createOnGetUserProfileAction() {
        return profileResponse -> {
            _isLoading.postValue(false);
            // A response without a paid date is dropped and the cached profile shown instead. A
            // response with a date overwrites the cache, including the load time that
            // obtainUserProfile compares against.
            if (profileResponse.getPaidDateString() != null) {
                PrefUtils.setUserDate(App.getAppContext(), profileResponse.getPaidDateString());
                PrefUtils.setUserActive(App.getAppContext(), profileResponse.isActive());
                PrefUtils.setAccountActive(App.getAppContext(), profileResponse.getPaidDate());
                PrefUtils.setProfileLoadedTime(App.getAppContext(), System.currentTimeMillis());
                showProfile(profileResponse);
            } else {
                showCachedProfile();
            }
        };
    }

    /**
     * Only logs and clears loading. No error is posted, so the screen keeps whatever profile it
     * already showed.
     */
    private Action1<Throwable> createGetUserProfileErrorHandler() {
        return throwable -> {
            Timber.e(throwable);
            _isLoading.postValue(false);
        };
    }

    /**
     * Last posted profile. It is null before any load and can lag behind a postValue not yet
     * delivered to the main thread.
     */
    public ProfileResponse getCurrentProfile() {
        return getProfile().getValue();
    }

    /**
     * Retrofit's isExecuted turns true once a call is enqueued, so this is true only while a call
     * is held that has not yet been started.
     */
    public boolean isTrialLoading() {
        return mDeviceCheckCall != null && !mDeviceCheckCall.isExecuted();
    }

    /**
     * A value that was never posted counts as disabled.
     */
    public boolean isTrialEnabled() {
        Boolean value = getIsTrialEnabled().getValue();
        return value != null && value;
    }

    /**
     * Returns the opposite of the current event value, or false when nothing has been posted yet.
     * This gives the alternating value that onRegistrationSuccess posts.
     */
    private boolean getReloadServersEventValue() {
        Boolean value = reloadServersEvent.getValue();
        if (value != null) {
            return !value;
        }

        return false;
    }

    public LiveData<Boolean> getReloadServersEvent() {
        return reloadServersEvent;
    }

    public LiveData<Boolean> getIsTrialEnabled() {
        return isTrialEnabled;
    }

    public LiveData<Boolean> getIsRegisterSuccess() {
        return isRegisterSuccess;
    }

    public LiveData<ProfileResponse> getProfile() {
        return profile;
    }

    public LiveData<Boolean> getIsSuccess() {
        return isSuccess;
    }

    public LiveData<String> getError() {
        return error;
    }

    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    /**
     * With clearCache false, the cache is used when the VPN is connected or Utils.is24HAfter
     * returns false for the last load time and now; if nothing is cached it falls through to the
     * network. Example: not connected, last load an hour ago, cache present gives the cached
     * profile and no request. Connected with an empty cache goes to the network.
     */
    public void obtainUserProfile(boolean clearCache) {
        long lastCheckTime = PrefUtils.getProfileLoadedTime(App.getAppContext());
        long currentTime = System.currentTimeMillis();
        if (!clearCache && (mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED || !Utils.is24HAfter(lastCheckTime, currentTime))) {
            boolean profileVisible = this.showCachedProfile();
            if (profileVisible) {
                return;
            }
        }

        // Loading is set before the scan, and every branch of the callback clears it, either
        // directly or through the profile handlers.
        _isLoading.postValue(true);
        anchorPingManager = new AnchorPingManager(App.getAppContext(), (hasConnection, anchor, message) -> {
            // Cleared first, so a later cancelGetProfile has no finished scan to stop.
            anchorPingManager = null;

            log(String.format("Scan done: anchor -> %s, hasConnection -> %b", anchor, hasConnection));
            // With no anchor or no connection, the cached profile, if any, is still shown
            // alongside the no-connection error.
            if (anchor == null || !hasConnection) {
                showCachedProfile();
                _isLoading.postValue(false);
                _error.postValue(App.getAppContext().getString(R.string.error_no_internet_connection));
            } else {
                if (mNetworkManager != null) {
                    mNetworkManager.getUserProfile(createOnGetUserProfileAction(), createGetUserProfileErrorHandler());
                } else {
                    showCachedProfile();
                    _isLoading.postValue(false);
                    _error.postValue(App.getAppContext().getString(R.string.error_no_internet_connection));
                }
            }
        });
    }

    /**
     * Rebuilds a profile from only the cached paid date and active flag. Returns false and shows
     * nothing when no paid date is stored, which is the case after logout stores null.
     */
    private boolean showCachedProfile() {
        if (!TextUtils.isEmpty(PrefUtils.getUserDate(App.getAppContext()))) {
            Timber.d("obtainUserProfile: LOAD FROM DB");
            ProfileResponse profileResponse = new ProfileResponse();
            profileResponse.setActive(PrefUtils.isUserActive(App.getAppContext()));
            profileResponse.setPaidDateString(PrefUtils.getUserDate(App.getAppContext()));
            showProfile(profileResponse);
            return true;
        }

        return false;
    }

    private void showProfile(ProfileResponse profileResponse) {
        _profile.postValue(profileResponse);
    }

    /**
     * Same teardown as the start of login, but it keeps the reconnect flag and certificates as
     * they are.
     */
    public void disconnectAndCloseSmoke() {
        disconnect();
        if (PrefUtils.isUseSmoke(App.getAppContext())) {
            mNetworkManager.closeSmokeConnection("account: disconnectAndCloseSmoke");
        }
    }

    /**
     * Order: stop the battery-saving service, flush the network manager, wipe stored account and
     * server data, stop the VPN, close smoke, switch to free servers, then fetch free credentials.
     */
    public void logout() {
        BatterySavingModeService.actionToBatterySavingModeService(App.getAppContext(), false);

        mNetworkManager.flush();

        //cleaning user data
        PrefUtils.setProfileLoadedTime(App.getAppContext(), 0);
        PrefUtils.removePassword(App.getAppContext());
        PrefUtils.removeUsername(App.getAppContext());
        PrefUtils.removeSessionID(App.getAppContext());
        PrefUtils.removeLastServerName(App.getAppContext());
        PrefUtils.removeLastServerAddress(App.getAppContext());
        PrefUtils.setUserDate(App.getAppContext(),null);

        PrefUtils.setFastestServerFound(App.getAppContext(), false);
        PrefUtils.setTrialButtonWasClicked(App.getAppContext(), false);
        PrefUtils.setUserActive(App.getAppContext(), false);
        PrefUtils.setFinishTrialDate(App.getAppContext(), 0);//remove trial time

        Timber.d("logout: ");
        // Reconnect is turned off both as a flag and by cancelling the repeating reconnect alarm,
        // before the tunnel is stopped.
        PrefUtils.setNeedReconnect(App.getAppContext(), false);
        PrefUtils.setNeedDestroyNotification(App.getAppContext(), true);
        AlarmHelper.cancelRepeatAmForReconnect(App.getAppContext());
        disconnect();

        if (PrefUtils.isUseSmoke(App.getAppContext())) {
            mNetworkManager.closeSmokeConnection("account:logout");
        }

        /*
         * After logout, we need to switch to free servers
         */
        PrefUtils.getFreeTimeClick(App.getAppContext());
        PrefUtils.setFreeVersion(App.getAppContext(), true);

        PrefUtils.setSmokeV2LastSelectedServer(App.getAppContext(), null);
        PrefUtils.setGeneratedKeySmokeV2(App.getAppContext(), null);

        // save free vpn credentials to phone
        retrieveAndSaveFreeVpnCredentials();
    }

    /**
     * Fire-and-forget: a null call or a failed request changes nothing, and a non-2xx reply is
     * ignored.
     */
    private void retrieveAndSaveFreeVpnCredentials() {
        Call<FreeVpnResponse> freeVpnResponseCall = mNetworkManager.getFreeVpn();
        if (freeVpnResponseCall != null) {
            freeVpnResponseCall.enqueue(new Callback<FreeVpnResponse>() {
                @Override
                public void onResponse(Call<FreeVpnResponse> call, Response<FreeVpnResponse> response) {
                    if (response.isSuccessful()) {
                        // The check time is stamped on any HTTP success, before the body is
                        // checked for null.
                        PrefUtils.setLastTimeFreeVersionApiCheck(App.getAppContext(), Utils.getCurrentTimeMillis());
                        saveFreeVpnCredentials(response);
                    }
                }

                @Override
                public void onFailure(Call<FreeVpnResponse> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Stores the free account in PrefUtils and in the app-private file VpnAuthCredentials as
     * username, newline, password. Any exception ends the method quietly, possibly after the old
     * file was deleted.
     */
    private void saveFreeVpnCredentials(Response<FreeVpnResponse> response) {
        FreeVpnResponse body = response.body();
        if (body == null) {
            return;
        }
        try {
            File dir = App.getAppContext().getFilesDir();
            File file = new File(dir, "VpnAuthCredentials");
            file.delete();

            // remaining time from api is in minutes. Convert to seconds
            int connectionTime = 0;
            // If reading the remaining time throws, zero is used.
            try {
                connectionTime = body.getRemainingTime();
            } catch (Exception e) {}

            // Example: 45 minutes gives 2700 seconds.
            int remainingTime = connectionTime * 60;
            Timber.d("saveFreeVpnCredentials: " + remainingTime);

            // update connection time for free user
            PrefUtils.updateFreeUserConnectionTime(App.getAppContext(), remainingTime, body.getUsername());
            PrefUtils.setFreeUserUsername(App.getAppContext(), body.getUsername());
            PrefUtils.setFreeIpAddress(App.getAppContext(), body.getUsername());

            // save free user password
            PrefUtils.setFreeUserPassword(App.getAppContext(), body.getPassword());

            String data = body.getUsername() + "\n" + body.getPassword();
            // openFileOutput writes into getFilesDir, the same file deleted above. MODE_PRIVATE
            // replaces any content anyway.
            FileOutputStream out = App.getAppContext().openFileOutput("VpnAuthCredentials", Context.MODE_PRIVATE);
            out.write(data.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing, not even show loading, when mNetworkManager is null.
     */
    public void login(String username, String password) {
        if (mNetworkManager == null) {
            return;
        }

        _isLoading.postValue(true);
        try {
            // Captured before disconnect, so a successful login restarts the VPN only if it was
            // connected before.
            boolean wasConnected = mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED;
            disconnect();
            Timber.d("authorize: ");
            PrefUtils.setNeedReconnect(App.getAppContext(), false);
            if (PrefUtils.isUseSmoke(App.getAppContext())) {
                mNetworkManager.closeSmokeConnection("account:login");
            }

            // The certificate file is deleted and the certificates folder copied again through
            // FileUtils before the new account authorizes.
            ApplicationManager.deleteCertFile();
            FileUtils fileUtils = new FileUtils();
            fileUtils.copyFolder(App.getAppContext(), "certificates");
            new AnchorPingManager(App.getAppContext(), (hasConnection, anchor, message) -> {
                log(String.format("Scan done: anchor -> %s, hasConnection -> %b", anchor, hasConnection));
                // Only a missing anchor stops login; hasConnection is not checked here, unlike in
                // obtainUserProfile. The empty string signals a failure with no text.
                if (anchor == null) {
                    _isLoading.postValue(false);
                    _error.postValue("");
                } else {
                    //on Autofill save
                    saveAutoFill();
                    mNetworkManager.authorize(createAuthorizationAction(wasConnected), username, password, createAuthorizationErrorHandler());
                }
            });
        } catch (Exception ex) {
            _isLoading.postValue(false);
            _error.postValue("");
        }
    }

    /**
     * Cancels only the authorize request; loading is not cleared here.
     */
    public void cancelLogin() {
        mNetworkManager.cancelAuthorizationRequest();
    }

    public void closeSmokeConnection() {
        mNetworkManager.closeSmokeConnection("account:simple");
    }

    /**
     * On Android 8.0 (API 26) and later, commits the current autofill session so the entered
     * credentials can be offered for saving. Older versions skip this.
     */
    private void saveAutoFill() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillManager autofillManager = App.getAppContext().getSystemService(AutofillManager.class);
            if (autofillManager != null) {
                autofillManager.commit();
            }
        }
    }

    /**
     * Every line goes to LogWriter prefixed with the class name.
     */
    private void log(String value) {
        LogWriter.write("AccountViewModel: " + value);
    }

    /**
     * Authorize failures show an empty error; the throwable's message goes only to the log.
     */
    private Action1<Throwable> createAuthorizationErrorHandler() {
        return throwable -> {
            _isLoading.postValue(false);
            _error.postValue("");
            log(String.format("Auth end with error -> %s", throwable.getLocalizedMessage()));
        };
    }

    /**
     * Broadcasts the stop-service action and marks the stored state disconnected at once, without
     * waiting for the service to stop.
     */
    private void disconnect() {
        Intent disconnectVPN = new Intent(ACTION_STOP_SERVICE);
        App.getAppContext().sendBroadcast(disconnectVPN);
        PrefUtils.setConnected(App.getAppContext(), false);
    }

    /**
     * Starts OpenVPNService with CONNECT_VPN. It is called only from a successful login when the
     * VPN had been connected.
     */
    private void reConnect() {
        Intent serviceIntent = new Intent(App.getAppContext(), OpenVPNService.class);
        serviceIntent.setAction(OpenVPNService.CONNECT_VPN);
        App.getAppContext().startService(serviceIntent);
    }

    /**
     * Works on a local copy because the ping callback sets the field to null, possibly at the same
     * time.
     */
    public void cancelGetProfile() {
        _isLoading.postValue(false);
        final AnchorPingManager anchorPingManager = this.anchorPingManager;
        if (anchorPingManager != null) {
            anchorPingManager.stopPing();
        }

        if (mNetworkManager != null) {
            mNetworkManager.cancelGetUserProfileSubscription();
        }
    }

    /**
     * Same ping-then-request shape as login, but the VPN is torn down only after the server
     * accepts the registration.
     */
    public void register(String email, String password, String country) {
        _isLoading.postValue(true);
        try {
            new AnchorPingManager(App.getAppContext(), (hasConnection, anchor, message) -> {
                log(String.format("Scan done: anchor -> %s, hasConnection -> %b", anchor, hasConnection));
                if(anchor==null) {
                    _isLoading.postValue(false);
                    _error.postValue("");
                } else {
                    //on Autofill save
                    saveAutoFill();
                    registerRequest(email, password, country);
                }
            });
        } catch (Exception ex) {
            _isLoading.postValue(false);
            _error.postValue("");
        }
    }

    /**
     * A non-2xx reply passes the error body text to onRegistrationFailed, and an empty error is
     * posted if reading it throws. Transport failures post the throwable's message.
     */
    private void registerRequest(String email, String password, String country) {
        Call<RegistrationResponse> call = mNetworkManager.registrationRequest(email, password, country);
        call.enqueue(new Callback<RegistrationResponse>() {
            @Override
            public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
                Timber.d("onResponse: %s", response);

                _isLoading.postValue(false);
                if (response.isSuccessful()) {
                    onRegistrationSuccess();
                } else {
                    try {
                        onRegistrationFailed(response.errorBody().string());
                    } catch (Exception ex) {
                        _error.postValue("");
                    }
                }
            }

            @Override
            public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                Timber.d("onFailure: %s", t.getMessage());
                _isLoading.postValue(false);
                _error.postValue(t.getMessage());
            }
        });
    }

    /**
     * Runs after the server accepts a registration: stop the VPN, close smoke, reset certificates,
     * leave free mode and toggle the server reload event, then start the resend-email cooldown
     * before posting success.
     */
    private void onRegistrationSuccess() {
        final NetworkManager networkManager = this.mNetworkManager;
        if (networkManager == null) {
            return;
        }

        disconnect();
        Timber.d("authorize: ");

        PrefUtils.setNeedReconnect(App.getAppContext(), false);
        if (PrefUtils.isUseSmoke(App.getAppContext())) {
            networkManager.closeSmokeConnection("account:register done");
        }
        ApplicationManager.deleteCertFile();
        FileUtils fileUtils = new FileUtils();
        fileUtils.copyFolder(App.getAppContext(), "certificates");

        PrefUtils.setFreeVersion(App.getAppContext(), false);
        _reloadServersEvent.postValue(getReloadServersEventValue());

        PrefUtils.setResendEmailButtonActive(App.getAppContext(), false);
        AlarmHelper.setAlarmToEnableResendEmailButton(App.getAppContext());
        _isRegisterSuccess.postValue(true);
    }

    /**
     * Example: {"email":"invalid"} gives the invalid-email text and {"email":"taken"} the
     * duplicate text. A non-JSON body or one without an email key leaves message empty. The result
     * is then formatted into message_user_registration_failed.
     */
    private void onRegistrationFailed(String errorBody) {
        String message = "";
        if (errorBody == null)
            errorBody = "";
        Context context = App.getAppContext();
        if (context != null) {
            try {
                JSONObject jObjError = new JSONObject(errorBody);
                if (jObjError.has(HTTP_KEY_EMAIL)) {
                    String emailError = jObjError.getString(HTTP_KEY_EMAIL);
                    message = emailError.equals(ERROR_INVALID_EMAIL) ? context.getResources().getString(R.string.message_invalid_email)
                            : context.getResources().getString(R.string.message_duplicate_email);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String errorMessage = context.getString(R.string.message_user_registration_failed, message);
            _error.postValue(errorMessage);
        } else {
            // Reached only when App.getAppContext returns null, so no resources can be read.
            _error.postValue("Failed to register");
        }
    }

    /**
     * The resend button is disabled and an alarm set to re-enable it before the request, so it
     * stays off even if the request fails.
     */
    public void resendEmail() {
        if (mNetworkManager != null) {
            PrefUtils.setResendEmailButtonActive(App.getAppContext(), false);
            _isLoading.postValue(true);
            AlarmHelper.setAlarmToEnableResendEmailButton(App.getAppContext());
            mNetworkManager.resendEmailActivation(mResendEmailSubscriber);
        }
    }

    /**
     * Shared by resendEmail and forgotPassword. Completion posts success and any error posts
     * failure; emitted items are ignored. As an instance field initializer it is assigned before
     * the constructor body runs.
     */
    private Observer<Object> mResendEmailSubscriber = new Observer<Object>() {
        @Override
        public void onCompleted() {
            _isLoading.postValue(false);
            _isSuccess.postValue(true);
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();

            _isLoading.postValue(false);
            _isSuccess.postValue(false);
        }

        @Override
        public void onNext(Object o) {
            /* nothing */
        }
    };

    /** Asks for a password reset link; the outcome comes back as isSuccess, as with resendEmail. */
    public void forgotPassword(String email) {
        if (mNetworkManager != null) {
            _isLoading.postValue(true);
            mNetworkManager.forgotPassword(email, mResendEmailSubscriber);
        }
    }

    /**
     * Clears loading and cancels the resend request. The button stays disabled until the alarm
     * re-enables it.
     */
    public void cancelResendEmail() {
        _isLoading.postValue(false);
        if (mNetworkManager != null) {
            mNetworkManager.cancelResendEmailActivationRequest();
        }
    }

    /**
     * Runs only when the connection status is null or LEVEL_NOTCONNECTED. Any other state returns
     * at once, with no loading or error posted.
     */
    public void trialClick() {
        if (mNetworkManager.getConnectionStatus() != null &&  mNetworkManager.getConnectionStatus() != VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
            return;
        }

        _isLoading.postValue(true);
        new AnchorPingManager(App.getAppContext(), (hasConnection, anchor, message) -> {
            log(String.format("Scan done: anchor -> %s, hasConnection -> %b", anchor, hasConnection));
            // A missing anchor shows the no-connection title string and does not request free
            // time.
            if(anchor == null) {
                _isLoading.postValue(false);
                _error.postValue(App.getAppContext().getString(R.string.error_no_internet_connection_title));
            } else {
                // Get free time
                loadFreeTime();
            }
        });
    }

    private void loadFreeTime() {
        log("loadFreeTime: ");
        String deviceId = android.provider.Settings.System.getString(
                App.getAppContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // The device id comes from the ANDROID_ID key and goes with the platform and site read at
        // construction.
        mNetworkManager.getFreeTime(deviceId, androidPlatform, site).enqueue(new Callback<GetFreeTimeResponse>() {
            @Override
            public void onResponse(Call<GetFreeTimeResponse> call, Response<GetFreeTimeResponse> response) {
                _isLoading.postValue(false);
                // A non-2xx reply or empty body only ends loading, with no message.
                if (response.isSuccessful()) {
                    GetFreeTimeResponse body = response.body();
                    if (body != null) {
                        // Code 0 starts the trial. Code 5 disables the trial and marks the button
                        // clicked, so checkUserDeviceId also keeps it off later. Any other code,
                        // or a null code, shows the server's message.
                        if (body.getCode() != null && body.getCode() == SUCCESS_RESPONSE_CODE) {
                            saveFinishTrialDate();
                        } else if (body.getCode() != null && body.getCode() == RESPONSE_CODE_5) {
                            _isTrialEnabled.postValue(false);
                            PrefUtils.setTrialButtonWasClicked(App.getAppContext(), true);
                            _error.postValue(App.getAppContext().getString(R.string.user_alredy_have_free_voucher));
                        } else {
                            _error.postValue(body.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<GetFreeTimeResponse> call, Throwable t) {
                _isLoading.postValue(false);
                _error.postValue(t.getMessage());
            }
        });
    }

    /**
     * Example: a claim at noon stores the epoch milliseconds of noon three days later in the
     * device's calendar. The success text goes out through the error LiveData, and
     * obtainUserProfile(false) may answer from the cache.
     */
    private void saveFinishTrialDate() {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_YEAR, THREE_DAYS);
        final Date threeDays = calendar.getTime();
        PrefUtils.setFinishTrialDate(App.getAppContext(), threeDays.getTime());
        PrefUtils.setTrialButtonWasClicked(App.getAppContext(), true);
        _isSuccess.postValue(true);
        _isTrialEnabled.postValue(false);

        obtainUserProfile(false);
        _error.postValue(App.getAppContext().getString(R.string.trial_time_was_successfully_enabled));
    }

    /**
     * The trial is offered only when the code is 0, the status is "error", the message is exactly
     * "Device ID is new" and the trial button was never clicked. Every other parsed body posts
     * false to both.
     */
    public void checkUserDeviceId() {
        String deviceId = android.provider.Settings.System.getString(
                App.getAppContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        Timber.i("DEVICE ID - %s", deviceId);

        // Only the newest check can report, because the earlier call is cancelled before it is
        // replaced.
        if (mDeviceCheckCall != null) {
            mDeviceCheckCall.cancel();
        }
        mDeviceCheckCall = mNetworkManager.checkDeviceId(deviceId, androidPlatform);
        if (mDeviceCheckCall != null) {
            mDeviceCheckCall.enqueue(new Callback<CheckDeviceIdResponse>() {
                @Override
                public void onResponse(Call<CheckDeviceIdResponse> call, Response<CheckDeviceIdResponse> response) {
                    if (response.isSuccessful()) {
                        final CheckDeviceIdResponse body = response.body();
                        if (body != null) {
                            boolean success = (body.getCode() != null && body.getCode() == SUCCESS_RESPONSE_CODE);
                            if (success) {
                                if ("error".equalsIgnoreCase(body.getStatus()) && body.getMessage().equals("Device ID is new")) {
                                    boolean clicked = PrefUtils.isTrialButtonWasClicked(App.getAppContext());
                                    if (!clicked) {
                                        _isSuccess.postValue(true);
                                        _isTrialEnabled.postValue(true);
                                    } else {
                                        _isSuccess.postValue(false);
                                        _isTrialEnabled.postValue(false);
                                    }
                                } else {
                                    _isSuccess.postValue(false);
                                    _isTrialEnabled.postValue(false);
                                }
                            } else {
                                _isSuccess.postValue(false);
                                _isTrialEnabled.postValue(false);
                            }
                        }
                    }
                }

                // Failure posts isSuccess false but leaves isTrialEnabled as it was. A non-2xx
                // reply or null body posts nothing at all.
                @Override
                public void onFailure(Call<CheckDeviceIdResponse> call, Throwable t) {
                    _isSuccess.postValue(false);
                }
            });
        }
    }

    /**
     * Releases the listener slot so the provider stops calling this instance.
     */
    @Override
    protected void onCleared() {
        ConsumedPurchaseProvider.getInstance().setNetworkListener(null);
        super.onCleared();
    }

    /**
     * Called by ConsumedPurchaseProvider; passes true so the profile is reloaded from the network,
     * bypassing the cache.
     */
    @Override
    public void onFinish() {
        obtainUserProfile(true);
    }

    /**
     * Posting null marks the error as handled, so an observer that attaches again does not show it
     * a second time.
     */
    public void consumeError() {
        _error.postValue(null);
    }
}
