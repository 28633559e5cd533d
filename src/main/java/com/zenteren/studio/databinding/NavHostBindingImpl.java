/*
 * Concrete binding for the navigation host layout, built like the game binding. The view ids map
 * to array slots, and the root and container are cast into the base constructor. A lock-guarded
 * dirty flag records whether a rebind is pending until executeBindings clears it.
 */
package com.zenteren.studio.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.zenteren.studio.R;

public class NavHostBindingImpl extends NavHostBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.nav_host_fragment, 1);
  }

  private long mDirtyFlags = -1L;
  public NavHostBindingImpl(DataBindingComponent bindingComponent, @NonNull View root) {
    // Array size 2 covers the root in slot 0 and the navigation host container in slot 1.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private NavHostBindingImpl(DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings
      ) {
    super(bindingComponent, root, 0
      , (LinearLayoutCompat) bindings[0]
      , (FragmentContainerView) bindings[1]
      );
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Invalidation sets 1 here rather than 4; hasPendingBindings only checks for zero versus
        // non-zero.
        mDirtyFlags = 1;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }


  @Override
  protected void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }
}
