/*
 * Connects the activity_wallet_history layout to typed view fields. inflate builds the view tree
 * from the layout resource and passes its root to bind. bind looks up six child views by id and
 * stores them, with the root, in one immutable instance. If any child is absent, bind throws a
 * NullPointerException naming that view's resource, so a returned instance never holds a null
 * view.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

/**
 * All fields are final and set once by the private constructor, so instances come only from
 * inflate or bind.
 */
public final class ActivityWalletHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backBtn;

  @NonNull
  public final LinearLayout body;

  @NonNull
  public final LinearLayout chipRow;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final LinearLayout txList;

  private ActivityWalletHistoryBinding(@NonNull LinearLayout rootView, @NonNull ImageView backBtn,
      @NonNull LinearLayout body, @NonNull LinearLayout chipRow, @NonNull TextView empty,
      @NonNull LinearLayout header, @NonNull LinearLayout txList) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.body = body;
    this.chipRow = chipRow;
    this.empty = empty;
    this.header = header;
    this.txList = txList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // This is the same object bind received, cast to LinearLayout.
    return rootView;
  }

  @NonNull
  public static ActivityWalletHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no layout params from a container, and false keeps the
    // addView branch from running.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWalletHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told never to attach, so parent only supplies layout params; attaching
    // happens below. A true attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_wallet_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWalletHistoryBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.backBtn;
      ImageView backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.body;
      LinearLayout body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.chipRow;
      LinearLayout chipRow = ViewBindings.findChildViewById(rootView, id);
      if (chipRow == null) {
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

      id = R.id.txList;
      LinearLayout txList = ViewBindings.findChildViewById(rootView, id);
      if (txList == null) {
        break missingId;
      }

      // The cast runs only after all six children are found, and throws ClassCastException if the
      // layout's root element is not a LinearLayout.
      return new ActivityWalletHistoryBinding((LinearLayout) rootView, backBtn, body, chipRow,
          empty, header, txList);
    }
    // getResourceName turns the saved id into a package:type/entry string, so the message names
    // the first view missing in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
