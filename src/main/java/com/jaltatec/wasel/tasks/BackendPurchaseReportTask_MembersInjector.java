/*
 * Fills the injectable field of a BackendPurchaseReportTask after it is built. The AsyncTask
 * supertype injector runs first, then the dialog manager is taken from its provider. The static
 * create method only wraps the two collaborators in a new injector.
 */
package com.jaltatec.wasel.tasks;

import android.os.AsyncTask;

import com.jaltatec.wasel.managers.DialogManager;

import dagger.MembersInjector;

import java.util.List;

import javax.inject.Provider;

import org.apache.http.NameValuePair;

public final class BackendPurchaseReportTask_MembersInjector implements MembersInjector<BackendPurchaseReportTask> {
  private final MembersInjector<AsyncTask<List<NameValuePair>, Void, Object>> supertypeInjector;
  private final Provider<DialogManager> mDialogManagerProvider;

  public BackendPurchaseReportTask_MembersInjector(
      MembersInjector<AsyncTask<List<NameValuePair>, Void, Object>> supertypeInjector,
      Provider<DialogManager> mDialogManagerProvider) {  
    // Assert statements run only when assertions are enabled, so a null argument may still be
    // stored and fail later inside injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mDialogManagerProvider != null;
    this.mDialogManagerProvider = mDialogManagerProvider;
  }

  @Override
  public void injectMembers(BackendPurchaseReportTask instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype fields are filled before the subclass field, and the dialog manager is
    // whatever instance the provider returns on this call.
    supertypeInjector.injectMembers(instance);
    instance.mDialogManager = mDialogManagerProvider.get();
  }

  public static MembersInjector<BackendPurchaseReportTask> create(
      MembersInjector<AsyncTask<List<NameValuePair>, Void, Object>> supertypeInjector, 
      Provider<DialogManager> mDialogManagerProvider) {  
    return new BackendPurchaseReportTask_MembersInjector(supertypeInjector, mDialogManagerProvider);
  }
}
