/*
 * Wraps the sheet_compose_message layout so callers reach its cancel label, text input and send
 * label through typed fields instead of repeated ID lookups. Both inflate methods end in bind, and
 * callers can also hand an already inflated root to bind directly. bind resolves every child once
 * and builds an instance only when all three are found, so the public fields are set once in the
 * constructor and never change afterwards.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class SheetComposeMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView composeCancel;

  @NonNull
  public final EditText composeInput;

  @NonNull
  public final TextView composeSend;

  private SheetComposeMessageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView composeCancel, @NonNull EditText composeInput,
      @NonNull TextView composeSend) {
    this.rootView = rootView;
    this.composeCancel = composeCancel;
    this.composeInput = composeInput;
    this.composeSend = composeSend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetComposeMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetComposeMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false while still giving parent lets the inflater build layout params from the
    // parent without adding the view; the adding is done below. When attachToParent is true,
    // parent must be non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.sheet_compose_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetComposeMessageBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // id always holds the ID of the lookup in progress, so a break leaves it naming the child that
    // was not found.
    missingId: {
      id = R.id.composeCancel;
      TextView composeCancel = ViewBindings.findChildViewById(rootView, id);
      if (composeCancel == null) {
        break missingId;
      }

      id = R.id.composeInput;
      EditText composeInput = ViewBindings.findChildViewById(rootView, id);
      if (composeInput == null) {
        break missingId;
      }

      id = R.id.composeSend;
      TextView composeSend = ViewBindings.findChildViewById(rootView, id);
      if (composeSend == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a LinearLayout, even when all
      // three children were found.
      return new SheetComposeMessageBinding((LinearLayout) rootView, composeCancel, composeInput,
          composeSend);
    }
    // getResourceName turns the numeric ID into its full name for the message, for example
    // com.velrotra.app:id/composeSend when the send label is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
