/*
 * Dagger members injector for MainActivity: injectMembers runs the Activity supertype injector
 * first, then assigns mDialogManager from its provider. A null instance throws
 * NullPointerException, and the constructor asserts are checked only when assertions are enabled.
 * create is the static factory used to build it.
 */
package com.jaltatec.wasel;

import android.app.Activity;

import com.jaltatec.wasel.managers.DialogManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final MembersInjector<Activity> supertypeInjector;
  private final Provider<DialogManager> mDialogManagerProvider;

  public MainActivity_MembersInjector(MembersInjector<Activity> supertypeInjector,
      Provider<DialogManager> mDialogManagerProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert mDialogManagerProvider != null;
    this.mDialogManagerProvider = mDialogManagerProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Calls the provider on every injection; whether it yields a new or shared instance depends on
    // the provider.
    instance.mDialogManager = mDialogManagerProvider.get();
  }

  public static MembersInjector<MainActivity> create(
      MembersInjector<Activity> supertypeInjector,
      Provider<DialogManager> mDialogManagerProvider) {  
    return new MainActivity_MembersInjector(supertypeInjector, mDialogManagerProvider);
  }
}
