/*
 * Gives typed access to the sheet_sayhi layout: an avatar frame holding an image and a text view,
 * a text input, four q labels, send and skip labels, and a sub label, all under a LinearLayout
 * root. inflate builds the tree and hands it to bind. bind looks up the eleven children in
 * declaration order and throws on the first one absent. A binding is only built when every lookup
 * succeeds, so all fields are non-null and fixed after construction.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class SheetSayhiBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout, so the layout's top-level element must be one; getRoot
   * returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * avatarImage and avatarText are looked up as separate fields; deciding which of them shows is
   * left to the caller.
   */
  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final TextView avatarText;

  /**
   * Found by its own ID like any other child, so its nesting inside the layout does not matter to
   * bind.
   */
  @NonNull
  public final FrameLayout avatarWrap;

  @NonNull
  public final EditText input;

  /**
   * q1 to q4 are four separate TextView fields, not an array; code that handles them alike must
   * name each one.
   */
  @NonNull
  public final TextView q1;

  @NonNull
  public final TextView q2;

  @NonNull
  public final TextView q3;

  @NonNull
  public final TextView q4;

  @NonNull
  public final TextView send;

  @NonNull
  public final TextView skip;

  @NonNull
  public final TextView sub;

  private SheetSayhiBinding(@NonNull LinearLayout rootView, @NonNull ImageView avatarImage,
      @NonNull TextView avatarText, @NonNull FrameLayout avatarWrap, @NonNull EditText input,
      @NonNull TextView q1, @NonNull TextView q2, @NonNull TextView q3, @NonNull TextView q4,
      @NonNull TextView send, @NonNull TextView skip, @NonNull TextView sub) {
    this.rootView = rootView;
    this.avatarImage = avatarImage;
    this.avatarText = avatarText;
    this.avatarWrap = avatarWrap;
    this.input = input;
    this.q1 = q1;
    this.q2 = q2;
    this.q3 = q3;
    this.q4 = q4;
    this.send = send;
    this.skip = skip;
    this.sub = sub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetSayhiBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root is returned without
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSayhiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent with attach set to false lets the inflater create layout params from it; the
    // view is added below only on request, and then parent must be non-null.
    View root = inflater.inflate(R.layout.sheet_sayhi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetSayhiBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // id is reassigned before each lookup, so a break leaves it naming the child just searched
    // for.
    missingId: {
      id = R.id.avatarImage;
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.avatarText;
      TextView avatarText = ViewBindings.findChildViewById(rootView, id);
      if (avatarText == null) {
        break missingId;
      }

      id = R.id.avatarWrap;
      FrameLayout avatarWrap = ViewBindings.findChildViewById(rootView, id);
      if (avatarWrap == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      // Order decides what is reported: if q2 and send are both absent, the search stops at q2 and
      // send is never checked.
      id = R.id.q1;
      TextView q1 = ViewBindings.findChildViewById(rootView, id);
      if (q1 == null) {
        break missingId;
      }

      id = R.id.q2;
      TextView q2 = ViewBindings.findChildViewById(rootView, id);
      if (q2 == null) {
        break missingId;
      }

      id = R.id.q3;
      TextView q3 = ViewBindings.findChildViewById(rootView, id);
      if (q3 == null) {
        break missingId;
      }

      id = R.id.q4;
      TextView q4 = ViewBindings.findChildViewById(rootView, id);
      if (q4 == null) {
        break missingId;
      }

      id = R.id.send;
      TextView send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.skip;
      TextView skip = ViewBindings.findChildViewById(rootView, id);
      if (skip == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a LinearLayout.
      return new SheetSayhiBinding((LinearLayout) rootView, avatarImage, avatarText, avatarWrap,
          input, q1, q2, q3, q4, send, skip, sub);
    }
    // getResourceName expands the failed ID, for example to com.velrotra.app:id/skip, so the
    // exception names the absent child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
