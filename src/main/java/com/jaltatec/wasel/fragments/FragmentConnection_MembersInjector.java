/*
 * Dagger members injector for FragmentConnection that sets its three @Inject fields from
 * providers. The constructor asserts that each provider is non-null, and create is a static
 * factory that calls it. injectMembers rejects a null instance, runs the superclass injector first
 * and then reads one value from each provider.
 */
package com.jaltatec.wasel.fragments;

import android.app.Fragment;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.DialogManager;
import com.jaltatec.wasel.managers.VPNManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FragmentConnection_MembersInjector implements MembersInjector<FragmentConnection> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<Bus> mBusProvider;
  private final Provider<VPNManager> mVPNManagerProvider;
  private final Provider<DialogManager> mDialogManagerProvider;

  public FragmentConnection_MembersInjector(MembersInjector<Fragment> supertypeInjector,
      Provider<Bus> mBusProvider,
      Provider<VPNManager> mVPNManagerProvider,
      Provider<DialogManager> mDialogManagerProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mBusProvider != null;
    this.mBusProvider = mBusProvider;
    assert mVPNManagerProvider != null;
    this.mVPNManagerProvider = mVPNManagerProvider;
    assert mDialogManagerProvider != null;
    this.mDialogManagerProvider = mDialogManagerProvider;
  }

  @Override
  public void injectMembers(FragmentConnection instance) {  
    // A null instance fails with a NullPointerException before any provider is read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Members declared by the Fragment superclass are injected before this class's own fields.
    supertypeInjector.injectMembers(instance);
    // Each field receives whatever its provider returns on this call.
    instance.mBus = mBusProvider.get();
    instance.mVPNManager = mVPNManagerProvider.get();
    instance.mDialogManager = mDialogManagerProvider.get();
  }

  public static MembersInjector<FragmentConnection> create(MembersInjector<Fragment> supertypeInjector,
      Provider<Bus> mBusProvider,
      Provider<VPNManager> mVPNManagerProvider,
      Provider<DialogManager> mDialogManagerProvider) {  
    return new FragmentConnection_MembersInjector(supertypeInjector, mBusProvider, mVPNManagerProvider, mDialogManagerProvider);
  }
}
