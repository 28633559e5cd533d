/*
 * Concrete binding for the game-screen layout. It maps view ids to slots in a bindings array,
 * casts each slot into the base constructor, and tracks whether a rebind is pending through a
 * dirty-flag word guarded by the instance lock. invalidateAll marks work as pending and requests a
 * rebind. executeBindings clears the flag without binding any values, and both variable setters do
 * nothing.
 */
package com.zenteren.studio.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zenteren.studio.BillingViewModel;
import com.zenteren.studio.R;
import com.zenteren.studio.ui.GameFragment;

import im.delight.android.webview.AdvancedWebView;

public class FragmentGameBindingImpl extends FragmentGameBinding {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Id-to-slot table read by mapBindings; slot 0 holds the root layout, so the ids use slots 1
   * through 5, matching the array indices cast in the private constructor.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.playButton, 1);
    sViewsWithIds.put(R.id.imageView2, 2);
    sViewsWithIds.put(R.id.customViewContainer, 3);
    sViewsWithIds.put(R.id.editText, 4);
    sViewsWithIds.put(R.id.webview, 5);
  }

  /**
   * Starts at -1, with every bit set, so the binding already counts as pending before the
   * constructor's invalidateAll runs.
   */
  private long mDirtyFlags = -1L;
  public FragmentGameBindingImpl(DataBindingComponent bindingComponent, @NonNull View root) {
    // The count 6 sizes the bindings array: the root plus five mapped ids.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private FragmentGameBindingImpl(DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings
      ) {
    super(bindingComponent, root, 0
      , (ConstraintLayout) bindings[0]
      , (FrameLayout) bindings[3]
      , (EditText) bindings[4]
      , (ImageView) bindings[2]
      , (Button) bindings[1]
      , (AdvancedWebView) bindings[5]
      );
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Sets a single bit, value 4; hasPendingBindings treats any non-zero value as pending.
        mDirtyFlags = 4;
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
  public void setFragment(@Nullable GameFragment Fragment) {
  }

  @Override
  public void setViewModel(@Nullable com.zenteren.studio.BillingViewModel ViewModel) {
  }

  @Override
  protected void executeBindings() {
    // Only resets the flag, so no view values are bound here.
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }
}
