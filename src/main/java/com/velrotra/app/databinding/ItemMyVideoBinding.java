/*
 * Binds the video item layout, whose root is a LinearLayout, to its five child views so that
 * calling code can fill them directly. inflate builds the tree and passes it to bind, which checks
 * each required id and is the only path to the private constructor.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ItemMyVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView desc;

  @NonNull
  public final ImageView menu;

  @NonNull
  public final TextView stats;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final FrameLayout thumbWrap;

  private ItemMyVideoBinding(@NonNull LinearLayout rootView, @NonNull TextView desc,
      @NonNull ImageView menu, @NonNull TextView stats, @NonNull ImageView thumb,
      @NonNull FrameLayout thumbWrap) {
    this.rootView = rootView;
    this.desc = desc;
    this.menu = menu;
    this.stats = stats;
    this.thumb = thumb;
    this.thumbWrap = thumbWrap;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMyVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMyVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params; the view is added manually when attachToParent is
    // true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_my_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMyVideoBinding bind(@NonNull View rootView) {
    // Looks up every required child; the first one missing is reported by its resource name.
    int id;
    // Checks run in the order desc, menu, stats, thumb, thumbWrap; if menu and thumb are both
    // missing, menu is reported because id was last set to it.
    missingId: {
      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.menu;
      ImageView menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.stats;
      TextView stats = ViewBindings.findChildViewById(rootView, id);
      if (stats == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      id = R.id.thumbWrap;
      FrameLayout thumbWrap = ViewBindings.findChildViewById(rootView, id);
      if (thumbWrap == null) {
        break missingId;
      }

      // Reached only when all five views were found; the cast requires the layout root to be a
      // LinearLayout.
      return new ItemMyVideoBinding((LinearLayout) rootView, desc, menu, stats, thumb, thumbWrap);
    }
    // getResourceName gives a readable name such as com.velrotra.app:id/thumb for the id that
    // failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
