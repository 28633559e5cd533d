/*
 * Declares the typed view handles and variable setters for the game-screen layout binding; a
 * concrete subclass resolves the views and passes them into the protected constructor, which
 * stores them in public final fields.
 */
package com.zenteren.studio.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.zenteren.studio.BillingViewModel;
import com.zenteren.studio.ui.GameFragment;

import im.delight.android.webview.AdvancedWebView;

public abstract class FragmentGameBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final EditText editText;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button playButton;

  @NonNull
  public final AdvancedWebView webView;

  /**
   * Views arrive already resolved by the subclass, and the first three arguments go straight to
   * ViewDataBinding; the frame container argument is accepted but not kept.
   */
  protected FragmentGameBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout rootLayout, FrameLayout customViewContainer, EditText editText,
      ImageView imageView, Button playButton, AdvancedWebView webView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
    this.editText = editText;
    this.imageView = imageView;
    this.playButton = playButton;
    this.webView = webView;
  }

  /**
   * Implementations receive the fragment as a binding variable, and null is allowed.
   */
  public abstract void setFragment(@Nullable GameFragment fragment);

  public abstract void setViewModel(@Nullable BillingViewModel viewModel);
}
