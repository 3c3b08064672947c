/*
 * Binds the item_tray_chip layout: a FrameLayout root and the two ImageViews remove and thumb.
 * Either inflate overload inflates the layout and passes the result to bind. bind looks up each
 * child by id and builds the object only when both are found; otherwise it throws an exception
 * naming the missing id.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ItemTrayChipBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView remove;

  @NonNull
  public final ImageView thumb;

  private ItemTrayChipBinding(@NonNull FrameLayout rootView, @NonNull ImageView remove,
      @NonNull ImageView thumb) {
    this.rootView = rootView;
    this.remove = remove;
    this.thumb = thumb;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrayChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrayChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build the root's layout params for
    // that parent. It still returns the inflated FrameLayout itself rather than parent, which is
    // what bind casts.
    View root = inflater.inflate(R.layout.item_tray_chip, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrayChipBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block runs the lookups in order. A break skips the constructor call, and id then
    // still holds the id that was not found, so the exception below names it.
    missingId: {
      id = R.id.remove;
      ImageView remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      // Reached only when both lookups succeed, so neither public field is ever null.
      return new ItemTrayChipBinding((FrameLayout) rootView, remove, thumb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
