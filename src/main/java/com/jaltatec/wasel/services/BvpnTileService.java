/*
 * Provides a Quick Settings tile that toggles the VPN and shows whether it is connected. A tap
 * reads the saved connected flag. If it is set, the tap clears the reconnect state, cancels the
 * reconnect alarm and force-stops the VPN; otherwise it asks NetworkManager to connect to the last
 * used server. While the tile is listening, the service is registered on the Otto bus and redraws
 * the tile from UpdateViewEvent and UpdateOpenVpnStatus posts.
 */
package com.jaltatec.wasel.services;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.pojo.events.UpdateOpenVpnStatus;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.receivers.TimeCountService;
import com.jaltatec.wasel.utils.AlarmHelper;
import com.jaltatec.wasel.utils.PrefUtils;

import javax.inject.Inject;

public class BvpnTileService extends TileService {
    @Inject
    NetworkManager mNetworkManager;
    @Inject
    Bus mBus;

    public BvpnTileService() {
        App.getInstance().component().inject(this);
    }

    @Override
    public void onClick() {
        super.onClick();

        if (PrefUtils.isConnected(App.getAppContext())) {
            disconnect();
        } else {
            String currentServerName = PrefUtils.getLastServerName(this);
            mNetworkManager.connect(new String[] {currentServerName}, this, null);
        }
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Bus updates are received only between this call and onStopListening, and the tile starts
        // from the saved connected flag.
        if (mBus != null) mBus.register(this);
        updateTileState(PrefUtils.isConnected(App.getAppContext()));
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        if (mBus != null) mBus.unregister(this);
        updateTileState(PrefUtils.isConnected(App.getAppContext()));
    }

    @Subscribe
    public void updateViews(UpdateViewEvent event) {
        updateTileState(event.isConnected());
    }

    @Subscribe
    public void updateViews(UpdateOpenVpnStatus event) {
        updateTileState(event.isConnected());
    }

    /**
     * Only two tile states are used: active when connected and inactive otherwise.
     */
    private void updateTileState(boolean isConnected) {
        Tile tile = getQsTile();

        if (isConnected) {
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            tile.setState(Tile.STATE_INACTIVE);
        }
        tile.updateTile();
    }

    /**
     * Need-reconnect is cleared before the VPN is stopped, so the receiver's disconnect handling
     * sees no request to reconnect and flushes instead. The saved connected flag is cleared after
     * the stop, and the free version also stops its time counter.
     */
    private void disconnect() {
        PrefUtils.setNeedReconnect(App.getAppContext(), false);
        PrefUtils.setNeedDestroyNotification(App.getAppContext(), true);
        AlarmHelper.cancelRepeatAmForReconnect(App.getAppContext());
        mNetworkManager.forceStopVpnConnection(false);
        PrefUtils.setConnected(App.getAppContext(), false);
        if (PrefUtils.isFreeVersion(App.getAppContext())) {
            TimeCountService.stopCount(App.getAppContext());
        }
    }
}
