/*
 * Binds the wallet layout to typed fields. inflate builds the tree from R.layout.activity_wallet
 * and passes its root to bind. bind resolves eighteen descendant views by ID and stores them,
 * together with the LinearLayout root, in an immutable holder. Lookups run in alphabetical order
 * of ID and stop at the first absent one, whose full resource name is thrown in a
 * NullPointerException. The root is held twice: as the private rootView returned by getRoot and as
 * the public field root, both pointing at the same object.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ActivityWalletBinding implements ViewBinding {
  /**
   * This is the view getRoot returns. The public root field below refers to the same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView acctNumber;

  @NonNull
  public final ImageView backBtn;

  @NonNull
  public final TextView balanceAmount;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView copyBtn;

  @NonNull
  public final ImageView eyeBtn;

  @NonNull
  public final TextView frozenBanner;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ImageView historyBtn;

  /**
   * qaFund, qaHistory, qaSend and qaWithdraw are all typed as LinearLayout, so each matching
   * layout element must be a LinearLayout or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout qaFund;

  @NonNull
  public final LinearLayout qaHistory;

  @NonNull
  public final LinearLayout qaSend;

  @NonNull
  public final LinearLayout qaWithdraw;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView seeAll;

  @NonNull
  public final TextView totalReceived;

  @NonNull
  public final TextView totalSent;

  /**
   * This field is typed as LinearLayout. bind checks only that it exists, not what children it
   * holds.
   */
  @NonNull
  public final LinearLayout txList;

  /**
   * The constructor stores rootView and nineteen views without checks. bind is the only caller,
   * and it passes rootView and root as the same object.
   */
  private ActivityWalletBinding(@NonNull LinearLayout rootView, @NonNull TextView acctNumber,
      @NonNull ImageView backBtn, @NonNull TextView balanceAmount, @NonNull LinearLayout content,
      @NonNull TextView copyBtn, @NonNull ImageView eyeBtn, @NonNull TextView frozenBanner,
      @NonNull LinearLayout header, @NonNull ImageView historyBtn, @NonNull LinearLayout qaFund,
      @NonNull LinearLayout qaHistory, @NonNull LinearLayout qaSend,
      @NonNull LinearLayout qaWithdraw, @NonNull SwipeRefreshLayout refresh,
      @NonNull LinearLayout root, @NonNull TextView seeAll, @NonNull TextView totalReceived,
      @NonNull TextView totalSent, @NonNull LinearLayout txList) {
    this.rootView = rootView;
    this.acctNumber = acctNumber;
    this.backBtn = backBtn;
    this.balanceAmount = balanceAmount;
    this.content = content;
    this.copyBtn = copyBtn;
    this.eyeBtn = eyeBtn;
    this.frozenBanner = frozenBanner;
    this.header = header;
    this.historyBtn = historyBtn;
    this.qaFund = qaFund;
    this.qaHistory = qaHistory;
    this.qaSend = qaSend;
    this.qaWithdraw = qaWithdraw;
    this.refresh = refresh;
    this.root = root;
    this.seeAll = seeAll;
    this.totalReceived = totalReceived;
    this.totalSent = totalSent;
    this.txList = txList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWalletBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, and attaching is done by addView below. A null parent combined
    // with attachToParent true throws there.
    View root = inflater.inflate(R.layout.activity_wallet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWalletBinding bind(@NonNull View rootView) {
    int id;
    // Example: if acctNumber, backBtn and balanceAmount resolve but content does not, id equals
    // R.id.content at the break, and the fourteen lookups after it never run.
    missingId: {
      id = R.id.acctNumber;
      // The lookup is generic. A view with this ID but another class fails with ClassCastException
      // on assignment, not with the missing-view message.
      TextView acctNumber = ViewBindings.findChildViewById(rootView, id);
      if (acctNumber == null) {
        break missingId;
      }

      id = R.id.backBtn;
      ImageView backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.balanceAmount;
      TextView balanceAmount = ViewBindings.findChildViewById(rootView, id);
      if (balanceAmount == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.copyBtn;
      TextView copyBtn = ViewBindings.findChildViewById(rootView, id);
      if (copyBtn == null) {
        break missingId;
      }

      id = R.id.eyeBtn;
      ImageView eyeBtn = ViewBindings.findChildViewById(rootView, id);
      if (eyeBtn == null) {
        break missingId;
      }

      id = R.id.frozenBanner;
      TextView frozenBanner = ViewBindings.findChildViewById(rootView, id);
      if (frozenBanner == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.historyBtn;
      ImageView historyBtn = ViewBindings.findChildViewById(rootView, id);
      if (historyBtn == null) {
        break missingId;
      }

      id = R.id.qaFund;
      LinearLayout qaFund = ViewBindings.findChildViewById(rootView, id);
      if (qaFund == null) {
        break missingId;
      }

      id = R.id.qaHistory;
      LinearLayout qaHistory = ViewBindings.findChildViewById(rootView, id);
      if (qaHistory == null) {
        break missingId;
      }

      id = R.id.qaSend;
      LinearLayout qaSend = ViewBindings.findChildViewById(rootView, id);
      if (qaSend == null) {
        break missingId;
      }

      id = R.id.qaWithdraw;
      LinearLayout qaWithdraw = ViewBindings.findChildViewById(rootView, id);
      if (qaWithdraw == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      // The root is taken by cast, not lookup, because findChildViewById only searches below the
      // root. A root that is not a LinearLayout throws ClassCastException here, before seeAll is
      // checked.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.seeAll;
      TextView seeAll = ViewBindings.findChildViewById(rootView, id);
      if (seeAll == null) {
        break missingId;
      }

      id = R.id.totalReceived;
      TextView totalReceived = ViewBindings.findChildViewById(rootView, id);
      if (totalReceived == null) {
        break missingId;
      }

      id = R.id.totalSent;
      TextView totalSent = ViewBindings.findChildViewById(rootView, id);
      if (totalSent == null) {
        break missingId;
      }

      id = R.id.txList;
      LinearLayout txList = ViewBindings.findChildViewById(rootView, id);
      if (txList == null) {
        break missingId;
      }

      // rootView is cast again for the private field, so rootView and root always hold the same
      // reference.
      return new ActivityWalletBinding((LinearLayout) rootView, acctNumber, backBtn, balanceAmount,
          content, copyBtn, eyeBtn, frozenBanner, header, historyBtn, qaFund, qaHistory, qaSend,
          qaWithdraw, refresh, root, seeAll, totalReceived, totalSent, txList);
    }
    // getResourceName yields the package:id/entry form, so the message names the exact layout ID
    // that must exist for binding to succeed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
