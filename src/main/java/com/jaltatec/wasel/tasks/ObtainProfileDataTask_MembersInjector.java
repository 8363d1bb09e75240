/*
 * Sets the dialog manager field of ObtainProfileDataTask from its provider, after running the
 * AsyncTask supertype injector. The static create method only wraps the two collaborators.
 */
package com.jaltatec.wasel.tasks;

import android.os.AsyncTask;

import com.jaltatec.wasel.managers.DialogManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ObtainProfileDataTask_MembersInjector implements MembersInjector<ObtainProfileDataTask> {
  private final MembersInjector<AsyncTask<Void, Void, String>> supertypeInjector;
  private final Provider<DialogManager> mDialogManagerProvider;

  public ObtainProfileDataTask_MembersInjector(
      MembersInjector<AsyncTask<Void, Void, String>> supertypeInjector,
      Provider<DialogManager> mDialogManagerProvider) {  
    // Assertions check for null only when enabled. A null provider otherwise fails at the first
    // injectMembers call.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mDialogManagerProvider != null;
    this.mDialogManagerProvider = mDialogManagerProvider;
  }

  @Override
  public void injectMembers(ObtainProfileDataTask instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype fields are set first, and then the dialog manager is taken from the provider on
    // each call.
    supertypeInjector.injectMembers(instance);
    instance.mDialogManager = mDialogManagerProvider.get();
  }

  public static MembersInjector<ObtainProfileDataTask> create(
      MembersInjector<AsyncTask<Void, Void, String>> supertypeInjector, 
      Provider<DialogManager> mDialogManagerProvider) {  
    return new ObtainProfileDataTask_MembersInjector(supertypeInjector, mDialogManagerProvider);
  }
}
