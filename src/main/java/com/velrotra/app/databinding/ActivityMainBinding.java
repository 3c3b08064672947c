/*
 * Binds the activity_main layout, rooted in a FrameLayout, to four typed fields: two FrameLayouts,
 * a LinearLayout and an ImageView. inflate builds the tree and forwards it to bind, and bind
 * checks each ID in order, creating the binding only when all four views were found. A missing ID
 * is named in a NullPointerException.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The FrameLayout the layout starts with; it is a different object from container, which bind
   * finds by its own ID beneath it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final FrameLayout navBar;

  @NonNull
  public final LinearLayout navRow;

  @NonNull
  public final ImageView plusButton;

  /**
   * Private, so every instance comes from bind with four non-null views.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container,
      @NonNull FrameLayout navBar, @NonNull LinearLayout navRow, @NonNull ImageView plusButton) {
    this.rootView = rootView;
    this.container = container;
    this.navBar = navBar;
    this.navRow = navRow;
    this.plusButton = plusButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only shapes the root's layout params; attachment is done by hand, and
   * attachToParent true needs a non-null parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a FrameLayout, otherwise the cast at construction throws ClassCastException
   * after the lookups pass.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // Breaking out leaves id on the view that was not found, so the error names the first missing
    // one in the order container, navBar, navRow, plusButton.
    missingId: {
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.navBar;
      FrameLayout navBar = ViewBindings.findChildViewById(rootView, id);
      if (navBar == null) {
        break missingId;
      }

      id = R.id.navRow;
      LinearLayout navRow = ViewBindings.findChildViewById(rootView, id);
      if (navRow == null) {
        break missingId;
      }

      id = R.id.plusButton;
      ImageView plusButton = ViewBindings.findChildViewById(rootView, id);
      if (plusButton == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, container, navBar, navRow, plusButton);
    }
    // Resolves the ID to its package:id/name form so the message can name the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
