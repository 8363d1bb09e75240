/*
 * Startup screen that decides whether the server list must be prepared before the home screen
 * opens. On first run it seeds settings and anchor servers, then checks and downloads servers.
 * After a version code change it forces a full reload; otherwise it opens home at once without
 * creating a view model. While loading, it follows ServersViewModel's LiveData: progress updates
 * the message and readiness opens home. An error string shows a dialog with a refresh button, and
 * a null error retries with another random anchor.
 */
package com.jaltatec.wasel.ui.splash;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.pojo.RootServer;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.server_list.ServersViewModel;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

import java.util.List;
import java.util.Random;

public class SplashActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private TextView progressMessage;
    private View buttonRefresh;

    private ServersViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation comes from a resource flag: landscape where is_tv is true, portrait
        // otherwise.
        if (getResources().getBoolean(R.bool.is_tv)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_splash);

        progressBar = findViewById(R.id.progressBar);
        Drawable progressDrawable = progressBar.getIndeterminateDrawable();
        if (progressDrawable != null) {
            progressDrawable.setColorFilter(ContextCompat.getColor(this, R.color.loginButtonText), PorterDuff.Mode.SRC_IN);
        }
        progressMessage = findViewById(R.id.progressMessage);
        progressMessage.setText("");
        progressMessage.setTextColor(ContextCompat.getColor(this, R.color.loginButtonText));
        progressMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        buttonRefresh = findViewById(R.id.buttonRefresh);
        buttonRefresh.setOnClickListener(v -> startLoading(false));

        // The spinner shows from the start; the up-to-date branch hides it again just before
        // leaving.
        updateLoading(true);

        if (PrefUtils.isFirstRun(this)) {
            // First-run defaults: the second hope_types entry, Hybrid transport, no selected
            // server, and fastest selection on.
            PrefUtils.setSettingHopFunction(this, getResources().getStringArray(R.array.hope_types)[1]);
            PrefUtils.setSettingTransportType(this, "Hybrid");
            PrefUtils.setSelectedServer(this, "");
            PrefUtils.setIsFastest(this, true);

            for (String ip : getResources().getStringArray(R.array.anchors)) {
                ParentServerTable.getInstance().insert(this, ip, true);
            }
            // Every anchor from resources is inserted, then the row with id 1 is marked primary.
            ParentServerTable.getInstance().updatePrimary(this, 1L);

            // Cleared before loading starts, so a later launch takes the version check path even
            // if this first load fails.
            PrefUtils.setIsFirstRun(this, false);
            initViewModel();
            ServersViewModel.dropToDefaultSmoke();
            startLoading(false);
        } else {
            int versionCode = Settings.getVersionCode();
            if (versionCode != PrefUtils.getLastVersionCode(this)) {
                PrefUtils.setLastVersionCode(this, versionCode);
                initViewModel();
                startLoading(true);
            } else {
                // The same version code means nothing to prepare, so home opens directly.
                updateLoading(false);
                openHome();
            }
        }
    }

    private void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(ServersViewModel.class);
        viewModel.getError().observe(this, this::showError);
        viewModel.getIsLoading().observe(this, isLoading -> {
            if (isLoading != null) {
                updateLoading(isLoading);
            }
        });
        viewModel.getIsReady().observe(this, isReady -> {
            if (isReady != null && isReady) {
                openHome();
            }
        });
        viewModel.getPingProgress().observe(this, progress -> {
            if (progress != null) {
                showPingProgress(progress);
            }
        });
        // Registered so the view model receives this activity's lifecycle events; onDestroy
        // removes it.
        getLifecycle().addObserver(viewModel);
    }

    private void showPingProgress(int progress) {
        // Posted to the view's queue. With progress 40, the message reads the preparing text, a
        // newline, then 40%.
        progressMessage.post(() -> progressMessage.setText(getString(R.string.preparing_servers_list) + "\n" + progress + "%"));
    }

    /**
     * isUpdate true does a full reload; false, used on first run and by the refresh button, checks
     * and downloads servers.
     */
    private void startLoading(boolean isUpdate) {
        progressBar.setVisibility(View.VISIBLE);
        buttonRefresh.setVisibility(View.GONE);
        viewModel.setWaitUntilLoad();
        if (isUpdate) {
            viewModel.fullReloadServers(false);
        } else {
            viewModel.checkAndDownloadServers(false);
        }
    }

    private void updateLoading(Boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the spinner's space in the layout, while the error paths use GONE.
            progressBar.setVisibility(View.INVISIBLE);
            progressMessage.setText("");
        }
    }

    private void showError(String message) {
        if (message != null) {
            ApplicationManager.showAlertDialog(this, getString(R.string.error), message);
            progressBar.setVisibility(View.GONE);
            buttonRefresh.setVisibility(View.VISIBLE);
            progressMessage.setText("");
        } else {
            // A null error is taken as the cue to switch anchors rather than to report anything.
            reloadWithAnotherAnchor();
        }
    }

    private void reloadWithAnotherAnchor() {
        List<RootServer> servers = ParentServerTable.getInstance().getServersUnsorted(this);
        if (!servers.isEmpty()) {
            Random rnd = new Random();
            int index = rnd.nextInt(servers.size());
            // With a single anchor it is reused even if already primary. With three anchors where
            // index 0 is primary, draws repeat until 1 or 2 comes up.
            if (servers.size() > 1) {
                // pick any anchor other than the current primary one
                while (servers.get(index).isPrimary()) {
                    index = rnd.nextInt(servers.size());
                }
            }
            ParentServerTable.getInstance().updatePrimary(this, servers.get(index).getId());
            // The stored fastest server is emptied before reloading through the new primary
            // anchor.
            PrefUtils.setFastestServer(this, "");
            viewModel.fullReloadServersWithLastAnchor();
        } else {
            ApplicationManager.showAlertDialog(this, getString(R.string.error), getString(R.string.no_servers_available));
            progressBar.setVisibility(View.GONE);
            buttonRefresh.setVisibility(View.VISIBLE);
            progressMessage.setText("");
        }
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // finish removes the splash, so backing out of home does not return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getLifecycle().removeObserver(viewModel);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
