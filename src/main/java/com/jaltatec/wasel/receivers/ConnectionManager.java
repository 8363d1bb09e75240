/*
 * Decides after a connectivity change whether to keep the VPN, close it, or rescan and reconnect,
 * and picks a replacement server on request. handleConnectivityChange claims the single running
 * check and probes the device links. For a live link, a DnsPingManager callback makes the
 * decision. Every exit goes through stopChecking, which resets the shared static flags and fires
 * any StopCallback left by stop. Because the state is static, all callers share one check at a
 * time.
 */
package com.jaltatec.wasel.receivers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.managers.DnsPingManager;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.pojo.Server;
import com.jaltatec.wasel.realm.RealmServer;
import com.jaltatec.wasel.utils.PrefUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import timber.log.Timber;

public class ConnectionManager {
	private static ReentrantLock lock = new ReentrantLock();
	/**
	 * True from the start of a check until stopChecking runs; while it is set, new checks return
	 * at once. Any new exit path must call stopChecking, or every later check will be skipped.
	 */
	private static volatile boolean mIsChecking;
	/**
	 * Set by stop to ask the running check to quit at its next mIsStop test.
	 */
	private static volatile boolean mIsStop;
	/**
	 * Servers that selectNewServer has given up on; this class only adds names, so each stays
	 * excluded for the rest of the process.
	 */
	private static Set<String> lastDeadServers = new CopyOnWriteArraySet<>();

	/**
	 * 300000 ms, five minutes: closeVpn treats a second drop on the same server within this span
	 * as a repeat.
	 */
	private static final long NO_INTERNET_REPEAT_WINDOW = 300000;

	private static StopCallback stopCallback;

	/**
	 * If a check is running, this only sets mIsStop and keeps the callback for stopChecking to
	 * call later; otherwise the callback runs at once on the caller's thread.
	 */
	public static void stop(StopCallback stopCallback) {
		Timber.d("stop: %s", mIsChecking);
		if (mIsChecking) {
			mIsStop = true;
			ConnectionManager.stopCallback = stopCallback;
		} else {
			stopCallback.onStop();
		}
	}

	public static synchronized void handleConnectivityChange(final Context context, final NetworkManager mNetworkManager, final ConnectivityManager connManager) {
		lock.lock();
		Timber.d("handleConnectivityChange: stop %b, manager %s", mIsStop, pingManager);
		// A stop request with a ping still pending ends that ping and clears the busy flag, so
		// this call starts a fresh check instead of returning.
		if (mIsStop && pingManager != null) {
			pingManager.stopPing();
			mIsChecking = false;
		}
		Timber.d("handleConnectivityChange: IS_BUSY - %b", mIsChecking);
		if (mIsChecking) {
			lock.unlock();
			return;
		}
		mIsStop = false;
		mIsChecking = true;
		lock.unlock();
		if (mNetworkManager == null || mIsStop) {
			Timber.d("handleConnectivityChange: isFree or no NetManager");
			stopChecking();
			return;
		}
		if (connManager == null || mIsStop) {
			Timber.d("handleConnectivityChange: no ConnManager");
			stopChecking();
			return;
		}
		// Both reconnect preferences are read now, before the ping, so the callback acts on their
		// values at the time of the change.
		final boolean needReconnect = PrefUtils.getNeedReconnect(context);
		Pair<Integer, Boolean> hasAnyConnection = hasAnyConnection(connManager);
		final boolean needScreenReconnect = PrefUtils.getNeedScreenReconnect(context);
		if (hasAnyConnection.second) {
			if (mIsStop) {
				Timber.d("handleConnectivityChange: before ping");
				stopChecking();
				return;
			}
			// The ping result decides the outcome; mIsChecking stays true until this callback
			// reaches stopChecking.
			pingManager = new DnsPingManager(context, hasInternet -> {
				if (mIsStop) {
					Timber.d("handleConnectivityChange: after ping");
					stopChecking();
					return;
				}
				pingManager = null;
				Timber.d("handleConnectivityChange: Connections: net: %b, level: %s", hasInternet, mNetworkManager.getConnectionStatus());
				if (isVpnConnected(mNetworkManager)) {
					if (!hasInternet) {
						Timber.d("handleConnectivityChange: Not connected");
						closeVpn(PrefUtils.isUseSmoke(context), mNetworkManager);
						stopChecking();
						return;
					} else {
						Timber.d("handleConnectivityChange: ConnectionStatus == Connected");
						stopChecking();
						return;
					}
				} else {
					if (mIsStop) {
						Timber.d("handleConnectivityChange: just stop");
						stopChecking();
						return;
					}
					if (!hasInternet) {
						Timber.d("handleConnectivityChange: no internet connection");
						if (mIsStop) {
							stopChecking();
							return;
						}
						// The status is read again here, and a tunnel still waiting for its first
						// server reply is closed too.
						if (mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || isVpnConnected(mNetworkManager)) {
							closeVpn(PrefUtils.isUseSmoke(context), mNetworkManager);
						}
						if (PrefUtils.isFreeVersion(context)) {
							TimeCountService.stopCount(context);
						}
						stopChecking();
						return;
					}
					// With internet and no VPN, a reconnect happens only when the device is
					// online, a request can be made, and either a paid version has reconnect on or
					// a screen reconnect is pending. Example: a free version with needReconnect
					// true and needScreenReconnect false does not reconnect.
					if (NetworkManager.isOnline(context) && mNetworkManager.canPerformRequest()) {
						if ((!PrefUtils.isFreeVersion(context) && needReconnect) || needScreenReconnect) {
							if (mIsStop) {
								Timber.d("handleConnectivityChange: scr rec -> %s", needScreenReconnect);
								stopChecking();
								return;
							}
							Timber.d("ConnectionManager: handleConnectivityChange: re-connect");
							if (isVpnConnected(mNetworkManager)) {
								closeVpn(PrefUtils.isUseSmoke(context), mNetworkManager);
								if (PrefUtils.isFreeVersion(context)) {
									TimeCountService.stopCount(context);
								}
							}
							mNetworkManager.flushScanAndReconnect();
							if (PrefUtils.isFreeVersion(context)) {
								TimeCountService.startCount(context);
							}
							stopChecking();
							return;
						} else {
							Timber.d("handleConnectivityChange: end ");
						}
					} else {
						Timber.d("handleConnectivityChange: not online or cannot perform request");
					}
					stopChecking();
				}
			});
		} else {
			// With no link at all and smoke in use, nothing is closed. Otherwise a connected VPN
			// is closed and the free time count is stopped.
			if (mIsStop || PrefUtils.isUseSmoke(context)) {
				stopChecking();
				return;
			}
			Timber.d("handleConnectivityChange: no connections");
			if (isVpnConnected(mNetworkManager)) {
				closeVpn(PrefUtils.isUseSmoke(context), mNetworkManager);
			}
			if (PrefUtils.isFreeVersion(context)) {
				TimeCountService.stopCount(context);
			}
			stopChecking();
		}
	}

	private static boolean isVpnConnection(Integer connectionType) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connectionType == ConnectivityManager.TYPE_VPN;
	}

	/**
	 * Marks the last used server as dead, then stores the name, address and country code of the
	 * first remaining server as the new last server. Returns false when no last server name is
	 * stored or every candidate is marked, and the stored server is then left unchanged.
	 */
	public static boolean selectNewServer(Context context) {
		String lastServerName = PrefUtils.getLastServerName(context);
		if (!TextUtils.isEmpty(lastServerName)) {
			lastDeadServers.add(lastServerName);
			Server server = findNewServer(context);
			if (server != null) {
				PrefUtils.setLastServerName(context, server.getName());
				PrefUtils.setLastServerAddress(context, server.getAddress());
				PrefUtils.setLastServerCountryCode(context, server.getCountryCode());
				return true;
			}
		}
		return false;
	}

	private static Server findNewServer(Context context) {
		//get all servers from database
		boolean withTcpUdp = !PrefUtils.isUseSmoke(context) && !PrefUtils.isUseSSH(context) && !PrefUtils.isCustomSettingsUseAdvanced(context);
		List<Server> allServerList = loadServerFromDatabase(withTcpUdp);
		List<Server> serverList = new ArrayList<>(allServerList);

		// A free version takes the first unmarked server whose private value is 0; other versions
		// take the first unmarked server in query order.
		if (PrefUtils.isFreeVersion(context)) {
			for (Server server : serverList) {
				if (server.getPrivateValue() == 0) {
					if (wasNotDead(server.getName())) {
						return server;
					}
				}
			}
		} else {
			for (Server server : serverList) {
				if (wasNotDead(server.getName())) {
					return server;
				}
			}
		}
		return null;
	}

	private static boolean wasNotDead(String serverName) {
		return lastDeadServers.isEmpty() || !lastDeadServers.contains(serverName);
	}

	private static List<Server> loadServerFromDatabase(
			boolean withTcpUdp) {
		List<Server> serverList = new ArrayList<>();
		// Rows are copied into plain Server objects, because Realm results cannot be read after
		// realm.close below.
		Realm realm = Realm.getInstance(App.getInstance().getRealmConfiguration());
		List<RealmServer> servers =
				realm.where(RealmServer.class)
						.equalTo("withTcpUdp", withTcpUdp)
						.findAll();

		for (RealmServer realmModel : servers) {
			Server server = new Server();
			server.setStatus(realmModel.getStatus());
			server.setError(realmModel.getError());
			server.setUsername(realmModel.getUserName());
			server.setDriver(realmModel.getDriver());
			server.setSshUserKey(realmModel.getSshUserKey());
			server.setName(realmModel.getName());
			server.setCaCertificate(realmModel.getCaCertificate());
			server.setSshPort(realmModel.getSshPort());
			server.setProtocol(realmModel.getProtocol());
			server.setRemainingTime(realmModel.getRemainingTime());
			server.setSshUsername(realmModel.getSshUsername());
			server.setVpnPassword(realmModel.getVpnPassword());
			server.setOutIP(realmModel.getOutIP());
			server.setAddress(realmModel.getAddress());
			server.setPort(realmModel.getPort());
			server.setCountryCode(realmModel.getCountryCode());
			// openvpnPrivate true maps to 1 and false to 0, which is the value findNewServer
			// filters on.
			server.setPrivateValue(realmModel.isOpenvpnPrivate() ? 1 : 0);
			if (!serverList.contains(server)) {
				serverList.add(server);
			}
		}
		realm.close();

		return serverList;
	}

	/**
	 * Ping of the current check, cleared by its callback once a result arrives; stop paths call
	 * stopPing on it when present.
	 */
	private static DnsPingManager pingManager;

	/**
	 * Resets both flags and fires any stored stop callback once, clearing it first.
	 */
	private static void stopChecking() {
		Timber.d("stopChecking: %s", mIsStop);
		mIsChecking = false;
		mIsStop = false;
		if (pingManager != null) {
			try {
				pingManager.stopPing();
			} catch (NullPointerException e) {
			}
		}
		// The flags are reset before the callback runs, so a check started from inside the
		// callback is not rejected as busy.
		StopCallback callback = stopCallback;
		stopCallback = null;
		if (callback != null) {
			callback.onStop();
		}
	}

	/**
	 * Checks link types in the fixed order mobile, Wi-Fi, Ethernet, WiMAX and, from API 21, VPN,
	 * and returns the first that is connected or connecting. Example: mobile off and Wi-Fi on
	 * gives (TYPE_WIFI, true); if both are on, mobile wins; if none is on, the result is (-1,
	 * false).
	 */
	public static Pair<Integer, Boolean> hasAnyConnection(ConnectivityManager connManager) {
		int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI,
				ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_WIMAX};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			types = Arrays.copyOf(types, types.length + 1);
			types[types.length - 1] = ConnectivityManager.TYPE_VPN;
		}
		for (int type : types) {
			NetworkInfo info = connManager.getNetworkInfo(type);
			boolean connected = info != null && info.isConnectedOrConnecting();
			if (connected) {
				Timber.d("hasAnyConnection: true, type -> %s", getTypeName(type));
				return new Pair<>(type, true);
			}
			else {
				Timber.d("hasAnyConnection: false, type -> %s", getTypeName(type));
			}
		}
		Timber.d("hasAnyConnection: false");
		return new Pair<>(-1, false);
	}

	private static String getTypeName(int type) {
		switch (type) {
			case ConnectivityManager.TYPE_ETHERNET:
				return "Ethernet";
			case ConnectivityManager.TYPE_MOBILE:
				return "Mobile";
			case ConnectivityManager.TYPE_WIFI:
				return "WIFI";
			case ConnectivityManager.TYPE_WIMAX:
				return "WiMax";
			case ConnectivityManager.TYPE_VPN:
				return "VPN";
			default:
				return "Unknown";
		}
	}

	private static boolean isVpnConnected(NetworkManager mNetworkManager) {
		return mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED || mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
	}

	private static void closeVpn(boolean isUseSmoke, NetworkManager mNetworkManager) {
		Timber.d("handleConnectivityChange: close vpn");
		// When smoke and reconnect are on, a second drop from the same server within
		// NO_INTERNET_REPEAT_WINDOW clears the record; otherwise it records the server and the
		// current time.
		if (isUseSmoke && PrefUtils.getNeedReconnect(App.getAppContext())) {
			String lastServerName = PrefUtils.getLastServerName(App.getAppContext());
			String noInternetServerName = PrefUtils.getNoInternetServerName(App.getAppContext());
			if (noInternetServerName != null) {
				long timeDiff = System.currentTimeMillis() - PrefUtils.getNoInternetTime(App.getAppContext());
				if (lastServerName.equals(noInternetServerName) && timeDiff < NO_INTERNET_REPEAT_WINDOW) {
					PrefUtils.setNoInternetServerName(App.getAppContext(), null);
					PrefUtils.setNoInternetTime(App.getAppContext(), 0);
				} else {
					PrefUtils.setNoInternetServerName(App.getAppContext(), lastServerName);
					PrefUtils.setNoInternetTime(App.getAppContext(), System.currentTimeMillis());
				}
			} else {
				PrefUtils.setNoInternetServerName(App.getAppContext(), lastServerName);
				PrefUtils.setNoInternetTime(App.getAppContext(), System.currentTimeMillis());
			}
		}
		mNetworkManager.forceStopVpnConnection(true);
		mNetworkManager.setConnectionStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
	}

	/**
	 * Called once the current check has ended, either at once from stop or later from
	 * stopChecking.
	 */
	public interface StopCallback {
		void onStop();
	}
}
