/*
 * Binds the profile-viewing layout to typed fields. inflate builds the tree from
 * R.layout.activity_view_profile, then bind looks up eight descendant views by ID and stores them,
 * with the FrameLayout root, in an immutable holder. Lookups stop at the first absent ID. That ID
 * is turned into its resource name and thrown as an exception, so a returned binding always has
 * every field set.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ActivityViewProfileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView backBtn;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ImageView moreBtn;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final LinearLayout topBar;

  /**
   * This field is declared as a plain View, so any view class carrying this ID satisfies bind.
   * Only its presence is checked.
   */
  @NonNull
  public final View topBarBg;

  @NonNull
  public final FrameLayout topBarWrap;

  @NonNull
  public final TextView topTitle;

  /**
   * The constructor is private and stores its arguments unchecked. bind is the only caller, and it
   * passes non-null views in lookup order.
   */
  private ActivityViewProfileBinding(@NonNull FrameLayout rootView, @NonNull ImageView backBtn,
      @NonNull RecyclerView list, @NonNull ImageView moreBtn, @NonNull SwipeRefreshLayout refresh,
      @NonNull LinearLayout topBar, @NonNull View topBarBg, @NonNull FrameLayout topBarWrap,
      @NonNull TextView topTitle) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.list = list;
    this.moreBtn = moreBtn;
    this.refresh = refresh;
    this.topBar = topBar;
    this.topBarBg = topBarBg;
    this.topBarWrap = topBarWrap;
    this.topTitle = topTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityViewProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityViewProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly, and the parent only supplies layout params.
    // attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_view_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityViewProfileBinding bind(@NonNull View rootView) {
    int id;
    // The first null lookup breaks out with id still holding that ID. For example, if topBar and
    // topBarBg are both absent, only topBar is reported, since it is tried first.
    missingId: {
      id = R.id.backBtn;
      // findChildViewById searches below the root only. A root that is not a ViewGroup makes this
      // first lookup fail, and backBtn gets reported.
      ImageView backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.moreBtn;
      ImageView moreBtn = ViewBindings.findChildViewById(rootView, id);
      if (moreBtn == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.topBarBg;
      View topBarBg = ViewBindings.findChildViewById(rootView, id);
      if (topBarBg == null) {
        break missingId;
      }

      id = R.id.topBarWrap;
      FrameLayout topBarWrap = ViewBindings.findChildViewById(rootView, id);
      if (topBarWrap == null) {
        break missingId;
      }

      id = R.id.topTitle;
      TextView topTitle = ViewBindings.findChildViewById(rootView, id);
      if (topTitle == null) {
        break missingId;
      }

      // The root is cast rather than looked up. A root that is not a FrameLayout throws
      // ClassCastException here instead of the missing-view error.
      return new ActivityViewProfileBinding((FrameLayout) rootView, backBtn, list, moreBtn,
          refresh, topBar, topBarBg, topBarWrap, topTitle);
    }
    // The message carries the full package:id/entry name of the first absent ID, thrown as a
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
