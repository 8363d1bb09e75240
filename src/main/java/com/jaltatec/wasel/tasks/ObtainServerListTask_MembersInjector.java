/*
 * Sets the dialog manager and event bus fields of ObtainServerListTask from their providers, after
 * running the AsyncTask supertype injector. The static create method builds an injector from the
 * three collaborators.
 */
package com.jaltatec.wasel.tasks;

import android.os.AsyncTask;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.DialogManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ObtainServerListTask_MembersInjector implements MembersInjector<ObtainServerListTask> {
  private final MembersInjector<AsyncTask<String, Void, String>> supertypeInjector;
  private final Provider<DialogManager> mDialogManagerProvider;
  private final Provider<Bus> mBusProvider;

  public ObtainServerListTask_MembersInjector(
      MembersInjector<AsyncTask<String, Void, String>> supertypeInjector,
      Provider<DialogManager> mDialogManagerProvider,
      Provider<Bus> mBusProvider) {  
    // Null checks happen only with assertions enabled. Otherwise a null collaborator is stored and
    // fails when injectMembers uses it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mDialogManagerProvider != null;
    this.mDialogManagerProvider = mDialogManagerProvider;
    assert mBusProvider != null;
    this.mBusProvider = mBusProvider;
  }

  @Override
  public void injectMembers(ObtainServerListTask instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype fields are injected before the subclass fields.
    supertypeInjector.injectMembers(instance);
    instance.mDialogManager = mDialogManagerProvider.get();
    // The bus is whatever instance its provider returns on this call. The dialog manager is
    // fetched the same way just before it.
    instance.mBus = mBusProvider.get();
  }

  public static MembersInjector<ObtainServerListTask> create(
      MembersInjector<AsyncTask<String, Void, String>> supertypeInjector, 
      Provider<DialogManager> mDialogManagerProvider,
      Provider<Bus> mBusProvider) {  
    return new ObtainServerListTask_MembersInjector(supertypeInjector, mDialogManagerProvider, mBusProvider);
  }
}
