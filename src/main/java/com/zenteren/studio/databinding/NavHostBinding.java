/*
 * Abstract binding for a navigation host layout that exposes its root linear layout; the fragment
 * container view reaches the constructor but is not kept as a field.
 */
package com.zenteren.studio.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

public abstract class NavHostBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayoutCompat rootLayout;

  protected NavHostBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayoutCompat rootLayout, FragmentContainerView navHostFragment) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
  }
}
