/*
 * Binds the item_wallet_tx layout: a LinearLayout root plus one ImageView, txIcon, and four
 * TextViews, txAmount, txStatus, txSub and txTitle. The inflate overloads inflate the layout and
 * hand it to bind, which finds each child by id and builds the object only when all five exist.
 * Any missing child aborts with an exception instead of returning a partial binding.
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

public final class ItemWalletTxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txAmount;

  @NonNull
  public final ImageView txIcon;

  @NonNull
  public final TextView txStatus;

  @NonNull
  public final TextView txSub;

  @NonNull
  public final TextView txTitle;

  /**
   * Private and called only from bind. The four TextView parameters can be swapped without a
   * compile error, so the order must match the call in bind.
   */
  private ItemWalletTxBinding(@NonNull LinearLayout rootView, @NonNull TextView txAmount,
      @NonNull ImageView txIcon, @NonNull TextView txStatus, @NonNull TextView txSub,
      @NonNull TextView txTitle) {
    this.rootView = rootView;
    this.txAmount = txAmount;
    this.txIcon = txIcon;
    this.txStatus = txStatus;
    this.txSub = txSub;
    this.txTitle = txTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWalletTxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWalletTxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false, so the inflater returns the inflated LinearLayout rather than parent;
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.item_wallet_tx, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWalletTxBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the return and leaves id set to the child that was not
    // found.
    missingId: {
      id = R.id.txAmount;
      TextView txAmount = ViewBindings.findChildViewById(rootView, id);
      if (txAmount == null) {
        break missingId;
      }

      id = R.id.txIcon;
      // If the view with this id is not an ImageView, the assignment throws ClassCastException
      // rather than reaching the missing-id path.
      ImageView txIcon = ViewBindings.findChildViewById(rootView, id);
      if (txIcon == null) {
        break missingId;
      }

      id = R.id.txStatus;
      TextView txStatus = ViewBindings.findChildViewById(rootView, id);
      if (txStatus == null) {
        break missingId;
      }

      id = R.id.txSub;
      TextView txSub = ViewBindings.findChildViewById(rootView, id);
      if (txSub == null) {
        break missingId;
      }

      id = R.id.txTitle;
      TextView txTitle = ViewBindings.findChildViewById(rootView, id);
      if (txTitle == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed. Casting the root throws ClassCastException if
      // the layout's top view is not a LinearLayout.
      return new ItemWalletTxBinding((LinearLayout) rootView, txAmount, txIcon, txStatus, txSub,
          txTitle);
    }
    // Reached only on a failed lookup. Example: if the layout lacks txStatus, amount and icon are
    // found first, and the message ends with "com.velrotra.app:id/txStatus".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
