/*
 * Binds the sheet_chat_menu layout: a LinearLayout root holding seven TextViews, menuBlock,
 * menuClear, menuProfile, menuReport, menuSearch, menuVideo and menuVoice. Both inflate overloads
 * inflate the layout and pass it to bind. bind looks up each TextView by id in that order and
 * constructs the binding only when all seven are present. Otherwise it throws an exception naming
 * the first id it could not find.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class SheetChatMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView menuBlock;

  @NonNull
  public final TextView menuClear;

  @NonNull
  public final TextView menuProfile;

  @NonNull
  public final TextView menuReport;

  @NonNull
  public final TextView menuSearch;

  @NonNull
  public final TextView menuVideo;

  @NonNull
  public final TextView menuVoice;

  /**
   * Private, so instances exist only after bind has found every view. All seven child parameters
   * are TextViews, so any reordering here or in bind's call compiles and binds the wrong views
   * without error.
   */
  private SheetChatMenuBinding(@NonNull LinearLayout rootView, @NonNull TextView menuBlock,
      @NonNull TextView menuClear, @NonNull TextView menuProfile, @NonNull TextView menuReport,
      @NonNull TextView menuSearch, @NonNull TextView menuVideo, @NonNull TextView menuVoice) {
    this.rootView = rootView;
    this.menuBlock = menuBlock;
    this.menuClear = menuClear;
    this.menuProfile = menuProfile;
    this.menuReport = menuReport;
    this.menuSearch = menuSearch;
    this.menuVideo = menuVideo;
    this.menuVoice = menuVoice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetChatMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is returned detached and without parent layout params; a caller
    // must add it to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetChatMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the sheet's own LinearLayout root, which bind needs for
    // its lookups and cast; true would return parent instead.
    View root = inflater.inflate(R.layout.sheet_chat_menu, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetChatMenuBinding bind(@NonNull View rootView) {
    int id;
    // A break exits this block past the return, so control reaches the throw only on a failed
    // lookup, with id still set to that lookup. For example, if menuReport and menuVoice are both
    // missing, the message names menuReport, which is checked first.
    missingId: {
      id = R.id.menuBlock;
      TextView menuBlock = ViewBindings.findChildViewById(rootView, id);
      if (menuBlock == null) {
        break missingId;
      }

      id = R.id.menuClear;
      TextView menuClear = ViewBindings.findChildViewById(rootView, id);
      if (menuClear == null) {
        break missingId;
      }

      id = R.id.menuProfile;
      TextView menuProfile = ViewBindings.findChildViewById(rootView, id);
      if (menuProfile == null) {
        break missingId;
      }

      id = R.id.menuReport;
      TextView menuReport = ViewBindings.findChildViewById(rootView, id);
      if (menuReport == null) {
        break missingId;
      }

      id = R.id.menuSearch;
      TextView menuSearch = ViewBindings.findChildViewById(rootView, id);
      if (menuSearch == null) {
        break missingId;
      }

      id = R.id.menuVideo;
      TextView menuVideo = ViewBindings.findChildViewById(rootView, id);
      if (menuVideo == null) {
        break missingId;
      }

      id = R.id.menuVoice;
      TextView menuVoice = ViewBindings.findChildViewById(rootView, id);
      if (menuVoice == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's top view is not a LinearLayout.
      return new SheetChatMenuBinding((LinearLayout) rootView, menuBlock, menuClear, menuProfile,
          menuReport, menuSearch, menuVideo, menuVoice);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
