// Stand-in of the data-binding runtime (androidx.databinding, not served here): the members the app's bindings use.
package androidx.databinding;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewDataBinding {

    protected final DataBindingComponent mBindingComponent;
    private final View mRoot;
    private LifecycleOwner mLifecycleOwner;
    private final List<LiveData<?>> mObserved = new ArrayList<>();
    private final Observer<Object> mRebindObserver = value -> requestRebind();
    private boolean mDirty = true;
    private boolean mRebindPosted;

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mBindingComponent = bindingComponent;
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract void executeBindings();

    public LifecycleOwner getLifecycleOwner() {
        return mLifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        // Drops every LiveData observer, even for the same owner; the library returns early then
        // and otherwise moves its observers to the new owner.
        for (LiveData<?> liveData : mObserved) {
            liveData.removeObserver(mRebindObserver);
        }
        mObserved.clear();
        mLifecycleOwner = lifecycleOwner;
        invalidateAll();
    }

    /** Reads a LiveData for a binding expression, and rebinds when it changes while the owner is active. */
    protected <T> T observe(LiveData<T> liveData) {
        if (liveData == null) {
            return null;
        }
        if (mLifecycleOwner != null && !mObserved.contains(liveData)) {
            mObserved.add(liveData);
            liveData.observe(mLifecycleOwner, mRebindObserver);
        }
        return liveData.getValue();
    }

    public void invalidateAll() {
        mDirty = true;
        requestRebind();
    }

    /**
     * Skips the library's check that holds rebinds while a set owner is below STARTED.
     */
    protected void requestRebind() {
        mDirty = true;
        if (!mRebindPosted) {
            mRebindPosted = true;
            mRoot.post(() -> {
                mRebindPosted = false;
                executePendingBindings();
            });
        }
    }

    public void executePendingBindings() {
        if (mDirty) {
            mDirty = false;
            executeBindings();
        }
    }
}
