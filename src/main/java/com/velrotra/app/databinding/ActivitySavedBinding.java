/*
 * Binds the saved-items layout to typed fields. inflate builds the tree from
 * R.layout.activity_saved and passes its root to bind. bind resolves six descendant views by ID
 * and stores them, with the root, in a holder whose fields are all final. A rebuilt tree therefore
 * needs a new binding, and a layout lacking any required ID fails at bind time rather than on
 * first use.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ActivitySavedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backBtn;

  @NonNull
  public final LinearLayout emptyBox;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final SwipeRefreshLayout refresh;

  /**
   * This is the same object as rootView. bind gets it by casting the root, because
   * findChildViewById searches only the root's children and their subtrees, never the root itself.
   */
  @NonNull
  public final LinearLayout root;

  private ActivitySavedBinding(@NonNull LinearLayout rootView, @NonNull ImageView backBtn,
      @NonNull LinearLayout emptyBox, @NonNull TextView emptyTitle, @NonNull LinearLayout header,
      @NonNull RecyclerView list, @NonNull SwipeRefreshLayout refresh, @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.emptyBox = emptyBox;
    this.emptyTitle = emptyTitle;
    this.header = header;
    this.list = list;
    this.refresh = refresh;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySavedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySavedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view directly. The parent, if any, only supplies layout params,
    // and addView below does the attaching. Passing attachToParent true with a null parent throws
    // at addView.
    View root = inflater.inflate(R.layout.activity_saved, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySavedBinding bind(@NonNull View rootView) {
    int id;
    // The ID under test is kept in id, and the first null lookup breaks out so the code below can
    // name exactly that ID. Lookups run in this order, so if list and refresh are both absent,
    // only list is reported.
    missingId: {
      id = R.id.backBtn;
      ImageView backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.emptyBox;
      LinearLayout emptyBox = ViewBindings.findChildViewById(rootView, id);
      if (emptyBox == null) {
        break missingId;
      }

      id = R.id.emptyTitle;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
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

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      LinearLayout root = (LinearLayout) rootView;

      return new ActivitySavedBinding((LinearLayout) rootView, backBtn, emptyBox, emptyTitle,
          header, list, refresh, root);
    }
    // Example: if emptyTitle is missing, id still holds R.id.emptyTitle here, and the message ends
    // with its full name in package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
