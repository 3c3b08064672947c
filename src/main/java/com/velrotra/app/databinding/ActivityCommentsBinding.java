/*
 * Gives the activity_comments layout a typed holder for its 13 child views, filled either by
 * inflating the layout or by binding a tree that already exists. Both inflate overloads end in
 * bind, which finds each id in turn and fails on the first one absent, naming it in the exception.
 * The root must be a LinearLayout; the object holds only view references.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

/**
 * Built only through bind, so every public field is non-null once an instance exists.
 */
public final class ActivityCommentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView attachBtn;

  @NonNull
  public final FrameLayout attachPreview;

  @NonNull
  public final ImageView attachRemove;

  @NonNull
  public final ImageView attachThumb;

  /**
   * Here back is an ImageView, unlike the TextView field of the same name in the chat binding.
   */
  @NonNull
  public final ImageView back;

  @NonNull
  public final TextView empty;

  @NonNull
  public final EditText input;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final LinearLayout replyBar;

  @NonNull
  public final ImageView replyCancel;

  @NonNull
  public final TextView replyText;

  @NonNull
  public final ImageView send;

  /**
   * The argument order must match the call in bind, since several arguments share the ImageView
   * type and a swap would still compile.
   */
  private ActivityCommentsBinding(@NonNull LinearLayout rootView, @NonNull ImageView attachBtn,
      @NonNull FrameLayout attachPreview, @NonNull ImageView attachRemove,
      @NonNull ImageView attachThumb, @NonNull ImageView back, @NonNull TextView empty,
      @NonNull EditText input, @NonNull RecyclerView list, @NonNull ProgressBar loading,
      @NonNull LinearLayout replyBar, @NonNull ImageView replyCancel, @NonNull TextView replyText,
      @NonNull ImageView send) {
    this.rootView = rootView;
    this.attachBtn = attachBtn;
    this.attachPreview = attachPreview;
    this.attachRemove = attachRemove;
    this.attachThumb = attachThumb;
    this.back = back;
    this.empty = empty;
    this.input = input;
    this.list = list;
    this.loading = loading;
    this.replyBar = replyBar;
    this.replyCancel = replyCancel;
    this.replyText = replyText;
    this.send = send;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCommentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCommentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so inflate returns the layout root, not parent; parent only shapes the
    // layout params.
    View root = inflater.inflate(R.layout.activity_comments, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCommentsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its id can be reported.
    int id;
    // Control reaches the lines after this block only through a break, because a successful run
    // returns from inside it.
    missingId: {
      id = R.id.attachBtn;
      // A view found under this id but of a class other than ImageView throws ClassCastException
      // here, not the missing-view message.
      ImageView attachBtn = ViewBindings.findChildViewById(rootView, id);
      if (attachBtn == null) {
        break missingId;
      }

      id = R.id.attachPreview;
      FrameLayout attachPreview = ViewBindings.findChildViewById(rootView, id);
      if (attachPreview == null) {
        break missingId;
      }

      id = R.id.attachRemove;
      ImageView attachRemove = ViewBindings.findChildViewById(rootView, id);
      if (attachRemove == null) {
        break missingId;
      }

      id = R.id.attachThumb;
      ImageView attachThumb = ViewBindings.findChildViewById(rootView, id);
      if (attachThumb == null) {
        break missingId;
      }

      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.replyBar;
      LinearLayout replyBar = ViewBindings.findChildViewById(rootView, id);
      if (replyBar == null) {
        break missingId;
      }

      id = R.id.replyCancel;
      ImageView replyCancel = ViewBindings.findChildViewById(rootView, id);
      if (replyCancel == null) {
        break missingId;
      }

      id = R.id.replyText;
      TextView replyText = ViewBindings.findChildViewById(rootView, id);
      if (replyText == null) {
        break missingId;
      }

      // The last check; if send is absent, id still holds R.id.send and the message names it.
      id = R.id.send;
      ImageView send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      // Casting rootView needs a LinearLayout root; another root class throws ClassCastException
      // after all 13 lookups succeed.
      return new ActivityCommentsBinding((LinearLayout) rootView, attachBtn, attachPreview,
          attachRemove, attachThumb, back, empty, input, list, loading, replyBar, replyCancel,
          replyText, send);
    }
    // Reports the full resource name, such as one ending in id/replyText, so the failing id can be
    // read without looking up its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
