/*
 * Binds the activity_post_likers layout to seven typed fields, one of which, root, is the root
 * view itself rather than the result of a lookup. inflate builds the tree and passes it to bind,
 * which resolves backBtn, empty, header, list, tabLiked and tabViewers in order. An instance is
 * built only when all six lookups succeed, so no field is ever null. A missing ID is named in a
 * NullPointerException, and a root that is not a LinearLayout fails at the cast.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ActivityPostLikersBinding implements ViewBinding {
  /**
   * Backs getRoot; it always refers to the same object as the public root field, because bind
   * passes one cast view for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backBtn;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final RecyclerView list;

  /**
   * Not looked up by ID: it is the root view, so callers can use either root or getRoot.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView tabLiked;

  @NonNull
  public final TextView tabViewers;

  /**
   * Private, so every instance comes from bind with root and rootView set to the same object.
   */
  private ActivityPostLikersBinding(@NonNull LinearLayout rootView, @NonNull ImageView backBtn,
      @NonNull TextView empty, @NonNull LinearLayout header, @NonNull RecyclerView list,
      @NonNull LinearLayout root, @NonNull TextView tabLiked, @NonNull TextView tabViewers) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.empty = empty;
    this.header = header;
    this.list = list;
    this.root = root;
    this.tabLiked = tabLiked;
    this.tabViewers = tabViewers;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPostLikersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only shapes the root's layout params; attachment happens by hand, so attachToParent
   * true requires a non-null parent.
   */
  @NonNull
  public static ActivityPostLikersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_post_likers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, and the six looked-up IDs must exist under it.
   */
  @NonNull
  public static ActivityPostLikersBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out with id on the view that was missing, so only the first gap in
    // this order is reported.
    missingId: {
      id = R.id.backBtn;
      ImageView backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // No lookup here, so id keeps list's value; a root that is not a LinearLayout throws
      // ClassCastException at this cast instead of reaching the missing-view message.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.tabLiked;
      TextView tabLiked = ViewBindings.findChildViewById(rootView, id);
      if (tabLiked == null) {
        break missingId;
      }

      id = R.id.tabViewers;
      TextView tabViewers = ViewBindings.findChildViewById(rootView, id);
      if (tabViewers == null) {
        break missingId;
      }

      return new ActivityPostLikersBinding((LinearLayout) rootView, backBtn, empty, header, list,
          root, tabLiked, tabViewers);
    }
    // Turns the ID into its package:id/name form for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
