/*
 * Sets the three injected fields of FlushUserFromServerTask: the SSH manager, the dialog manager
 * and the event bus. It first runs the injector for the AsyncTask supertype. Each injectMembers
 * call pulls a value from every provider, and create only wraps the given collaborators.
 */
package com.jaltatec.wasel.tasks;

import android.os.AsyncTask;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.DialogManager;
import com.jaltatec.wasel.managers.SSHManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FlushUserFromServerTask_MembersInjector implements MembersInjector<FlushUserFromServerTask> {
  private final MembersInjector<AsyncTask<String, Void, Void>> supertypeInjector;
  private final Provider<SSHManager> mSSHManagerProvider;
  private final Provider<DialogManager> mDialogManagerProvider;
  private final Provider<Bus> mBusProvider;

  public FlushUserFromServerTask_MembersInjector(
      MembersInjector<AsyncTask<String, Void, Void>> supertypeInjector,
      Provider<SSHManager> mSSHManagerProvider,
      Provider<DialogManager> mDialogManagerProvider,
      Provider<Bus> mBusProvider) {  
    // These checks apply only with assertions enabled. Otherwise a null provider is stored and
    // throws when injectMembers calls get on it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mSSHManagerProvider != null;
    this.mSSHManagerProvider = mSSHManagerProvider;
    assert mDialogManagerProvider != null;
    this.mDialogManagerProvider = mDialogManagerProvider;
    assert mBusProvider != null;
    this.mBusProvider = mBusProvider;
  }

  @Override
  public void injectMembers(FlushUserFromServerTask instance) {
    // A null target fails at once with a clear message, before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype fields are set first, so the subclass assignments below come last.
    supertypeInjector.injectMembers(instance);
    // The three assignments are independent, so their order has no effect. Each one stores
    // whatever its provider returns on this call.
    instance.mSSHManager = mSSHManagerProvider.get();
    instance.mDialogManager = mDialogManagerProvider.get();
    instance.mBus = mBusProvider.get();
  }

  public static MembersInjector<FlushUserFromServerTask> create(
      MembersInjector<AsyncTask<String, Void, Void>> supertypeInjector, 
      Provider<SSHManager> mSSHManagerProvider,
      Provider<DialogManager> mDialogManagerProvider,
      Provider<Bus> mBusProvider) {  
    return new FlushUserFromServerTask_MembersInjector(supertypeInjector, mSSHManagerProvider, mDialogManagerProvider, mBusProvider);
  }
}
