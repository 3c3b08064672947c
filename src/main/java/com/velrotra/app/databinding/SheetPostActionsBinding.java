/*
 * Binds the sheet_post_actions layout's delete, report and repost labels to typed fields under a
 * LinearLayout root. Either inflate method builds the tree and passes it to bind, which finds the
 * three children in order and throws on the first one absent. An instance exists only once all
 * three are found.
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

public final class SheetPostActionsBinding implements ViewBinding {
  /**
   * The root has to be a LinearLayout because bind casts to that type; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actDelete;

  @NonNull
  public final TextView actReport;

  @NonNull
  public final TextView actRepost;

  private SheetPostActionsBinding(@NonNull LinearLayout rootView, @NonNull TextView actDelete,
      @NonNull TextView actReport, @NonNull TextView actRepost) {
    this.rootView = rootView;
    this.actDelete = actDelete;
    this.actReport = actReport;
    this.actRepost = actRepost;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetPostActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetPostActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching happens in the next step and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_post_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetPostActionsBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // id tracks the current lookup so that a break leaves it naming the missing child, for example
    // actReport if delete was found but report was not.
    missingId: {
      id = R.id.actDelete;
      TextView actDelete = ViewBindings.findChildViewById(rootView, id);
      if (actDelete == null) {
        break missingId;
      }

      id = R.id.actReport;
      TextView actReport = ViewBindings.findChildViewById(rootView, id);
      if (actReport == null) {
        break missingId;
      }

      id = R.id.actRepost;
      TextView actRepost = ViewBindings.findChildViewById(rootView, id);
      if (actRepost == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the given root is not a LinearLayout.
      return new SheetPostActionsBinding((LinearLayout) rootView, actDelete, actReport, actRepost);
    }
    // getResourceName expands the ID, for example to com.velrotra.app:id/actRepost, for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
