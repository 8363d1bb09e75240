/*
 * Fills the injected DialogManager field of an AuthenticationTask. injectMembers runs the
 * supertype injector first, then assigns whatever the provider returns.
 */
package com.jaltatec.wasel.tasks;

import android.os.AsyncTask;

import com.jaltatec.wasel.managers.DialogManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AuthenticationTask_MembersInjector
    implements MembersInjector<AuthenticationTask> {
  private final MembersInjector<AsyncTask<String, Void, String[]>> supertypeInjector;
  private final Provider<DialogManager> mDialogManagerProvider;

  public AuthenticationTask_MembersInjector(
      MembersInjector<AsyncTask<String, Void, String[]>> supertypeInjector,
      Provider<DialogManager> mDialogManagerProvider) {
    // These checks run only when assertions are enabled. Otherwise a null argument surfaces later,
    // when injectMembers is called.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mDialogManagerProvider != null;
    this.mDialogManagerProvider = mDialogManagerProvider;
  }

  @Override
  public void injectMembers(AuthenticationTask instance) {
    // A null instance fails at once with a message instead of inside the supertype injector.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.mDialogManager = mDialogManagerProvider.get();
  }

  /**
   * Static factory equivalent to calling the constructor.
   */
  public static MembersInjector<AuthenticationTask> create(
      MembersInjector<AsyncTask<String, Void, String[]>> supertypeInjector,
      Provider<DialogManager> mDialogManagerProvider) {
    return new AuthenticationTask_MembersInjector(supertypeInjector, mDialogManagerProvider);
  }
}
