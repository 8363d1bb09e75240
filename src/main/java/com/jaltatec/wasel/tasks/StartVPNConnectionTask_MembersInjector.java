/*
 * Fills the injectable fields of a StartVPNConnectionTask. The superclass injector runs first,
 * then each of the four providers supplies one field on the task. Every provider is called again
 * on each injectMembers call, so whether a task shares a manager with other objects depends on how
 * that provider is bound. The create factory only forwards its arguments to the constructor.
 */
package com.jaltatec.wasel.tasks;

import android.os.AsyncTask;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.de.blinkt.openvpn.VpnProfile;
import com.jaltatec.wasel.managers.DialogManager;
import com.jaltatec.wasel.managers.SSHManager;
import com.jaltatec.wasel.managers.VPNManager;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class StartVPNConnectionTask_MembersInjector implements MembersInjector<StartVPNConnectionTask> {
  private final MembersInjector<AsyncTask<String[], Void, VpnProfile>> supertypeInjector;
  private final Provider<SSHManager> mSSHManagerProvider;
  private final Provider<VPNManager> mVPNManagerProvider;
  private final Provider<DialogManager> mDialogManagerProvider;
  private final Provider<Bus> mBusProvider;

  public StartVPNConnectionTask_MembersInjector(
      MembersInjector<AsyncTask<String[], Void, VpnProfile>> supertypeInjector,
      Provider<SSHManager> mSSHManagerProvider,
      Provider<VPNManager> mVPNManagerProvider,
      Provider<DialogManager> mDialogManagerProvider,
      Provider<Bus> mBusProvider) {  
    // These checks run only when Java assertions are enabled. Otherwise a null provider is stored
    // anyway and later fails with a NullPointerException inside injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mSSHManagerProvider != null;
    this.mSSHManagerProvider = mSSHManagerProvider;
    assert mVPNManagerProvider != null;
    this.mVPNManagerProvider = mVPNManagerProvider;
    assert mDialogManagerProvider != null;
    this.mDialogManagerProvider = mDialogManagerProvider;
    assert mBusProvider != null;
    this.mBusProvider = mBusProvider;
  }

  @Override
  public void injectMembers(StartVPNConnectionTask instance) {
    // A null task is rejected up front, so injection never stops partway with some fields set and
    // others not.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are injected before the task's own four fields are assigned.
    supertypeInjector.injectMembers(instance);
    instance.mSSHManager = mSSHManagerProvider.get();
    instance.mVPNManager = mVPNManagerProvider.get();
    instance.mDialogManager = mDialogManagerProvider.get();
    instance.mBus = mBusProvider.get();
  }

  public static MembersInjector<StartVPNConnectionTask> create(
      MembersInjector<AsyncTask<String[], Void, VpnProfile>> supertypeInjector,
      Provider<SSHManager> mSSHManagerProvider,
      Provider<VPNManager> mVPNManagerProvider,
      Provider<DialogManager> mDialogManagerProvider,
      Provider<Bus> mBusProvider) {  
    return new StartVPNConnectionTask_MembersInjector(
        supertypeInjector, mSSHManagerProvider, mVPNManagerProvider, mDialogManagerProvider, mBusProvider);
  }
}
