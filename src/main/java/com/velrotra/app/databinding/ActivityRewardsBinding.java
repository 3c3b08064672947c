/*
 * Binds the activity_rewards layout to four LinearLayout or ImageView fields, with root being the
 * root view itself and the other three found by ID. inflate creates the tree and hands it to bind,
 * which resolves backBtn, content and header in order and builds the binding only if all three
 * were found. A missing ID is named in a NullPointerException.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ActivityRewardsBinding implements ViewBinding {
  /**
   * Backs getRoot and refers to the same object as the public root field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backBtn;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final LinearLayout header;

  /**
   * Not resolved by ID; it is the root view cast to LinearLayout, so it matches getRoot.
   */
  @NonNull
  public final LinearLayout root;

  /**
   * Private, so only bind constructs instances, passing the root twice, once as rootView and once
   * as root.
   */
  private ActivityRewardsBinding(@NonNull LinearLayout rootView, @NonNull ImageView backBtn,
      @NonNull LinearLayout content, @NonNull LinearLayout header, @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.content = content;
    this.header = header;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRewardsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attachment is done with addView after inflating, which requires a non-null parent whenever
   * attachToParent is true.
   */
  @NonNull
  public static ActivityRewardsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_rewards, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRewardsBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // Breaking out keeps id on the view that was not found, so the error names the first missing
    // one among backBtn, content and header.
    missingId: {
      id = R.id.backBtn;
      ImageView backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      // Not a lookup, so a root of another type throws ClassCastException here rather than the
      // missing-view NullPointerException.
      LinearLayout root = (LinearLayout) rootView;

      return new ActivityRewardsBinding((LinearLayout) rootView, backBtn, content, header, root);
    }
    // Resolves the ID to its package:id/name form so the message can name the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
