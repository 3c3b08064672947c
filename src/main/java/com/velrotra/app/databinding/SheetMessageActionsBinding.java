/*
 * Binds the sheet_message_actions layout, which holds eight action labels, six emoji labels and
 * the row that contains the emoji labels, to typed fields. inflate creates the view tree and
 * passes it to bind. bind searches for the fifteen children in a fixed order and stops at the
 * first absent one. Only a complete set produces an instance, and because every field is final and
 * set in the private constructor, a binding always refers to one view tree.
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

public final class SheetMessageActionsBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout, so the sheet's top-level element must be one; getRoot
   * returns it unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each act field is a separate TextView that callers must wire up for themselves; the binding
   * attaches no listeners.
   */
  @NonNull
  public final TextView actCopy;

  @NonNull
  public final TextView actDeleteAll;

  @NonNull
  public final TextView actDeleteMe;

  @NonNull
  public final TextView actEdit;

  @NonNull
  public final TextView actForward;

  @NonNull
  public final TextView actReplace;

  @NonNull
  public final TextView actReply;

  @NonNull
  public final TextView actReport;

  /**
   * emoji1 through emoji6 are six separate TextView fields rather than an array, so code that
   * treats them alike has to list each one.
   */
  @NonNull
  public final TextView emoji1;

  @NonNull
  public final TextView emoji2;

  @NonNull
  public final TextView emoji3;

  @NonNull
  public final TextView emoji4;

  @NonNull
  public final TextView emoji5;

  @NonNull
  public final TextView emoji6;

  /**
   * Looked up last, after the six emoji labels, so if this container and its emoji children were
   * all absent, emoji1 would be the one reported.
   */
  @NonNull
  public final LinearLayout emojiRow;

  private SheetMessageActionsBinding(@NonNull LinearLayout rootView, @NonNull TextView actCopy,
      @NonNull TextView actDeleteAll, @NonNull TextView actDeleteMe, @NonNull TextView actEdit,
      @NonNull TextView actForward, @NonNull TextView actReplace, @NonNull TextView actReply,
      @NonNull TextView actReport, @NonNull TextView emoji1, @NonNull TextView emoji2,
      @NonNull TextView emoji3, @NonNull TextView emoji4, @NonNull TextView emoji5,
      @NonNull TextView emoji6, @NonNull LinearLayout emojiRow) {
    this.rootView = rootView;
    this.actCopy = actCopy;
    this.actDeleteAll = actDeleteAll;
    this.actDeleteMe = actDeleteMe;
    this.actEdit = actEdit;
    this.actForward = actForward;
    this.actReplace = actReplace;
    this.actReply = actReply;
    this.actReport = actReport;
    this.emoji1 = emoji1;
    this.emoji2 = emoji2;
    this.emoji3 = emoji3;
    this.emoji4 = emoji4;
    this.emoji5 = emoji5;
    this.emoji6 = emoji6;
    this.emojiRow = emojiRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetMessageActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root is returned detached and without
    // layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetMessageActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching but with the parent gives the root proper layout params;
    // attaching happens just below, and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_message_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetMessageActionsBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // id is overwritten before each lookup, so after a break it names the child just searched for.
    missingId: {
      // Lookups run in declaration order; with actEdit and emoji3 both absent, the search stops at
      // actEdit and never reaches emoji3.
      id = R.id.actCopy;
      TextView actCopy = ViewBindings.findChildViewById(rootView, id);
      if (actCopy == null) {
        break missingId;
      }

      id = R.id.actDeleteAll;
      TextView actDeleteAll = ViewBindings.findChildViewById(rootView, id);
      if (actDeleteAll == null) {
        break missingId;
      }

      id = R.id.actDeleteMe;
      TextView actDeleteMe = ViewBindings.findChildViewById(rootView, id);
      if (actDeleteMe == null) {
        break missingId;
      }

      id = R.id.actEdit;
      TextView actEdit = ViewBindings.findChildViewById(rootView, id);
      if (actEdit == null) {
        break missingId;
      }

      id = R.id.actForward;
      TextView actForward = ViewBindings.findChildViewById(rootView, id);
      if (actForward == null) {
        break missingId;
      }

      id = R.id.actReplace;
      TextView actReplace = ViewBindings.findChildViewById(rootView, id);
      if (actReplace == null) {
        break missingId;
      }

      id = R.id.actReply;
      TextView actReply = ViewBindings.findChildViewById(rootView, id);
      if (actReply == null) {
        break missingId;
      }

      id = R.id.actReport;
      TextView actReport = ViewBindings.findChildViewById(rootView, id);
      if (actReport == null) {
        break missingId;
      }

      id = R.id.emoji1;
      TextView emoji1 = ViewBindings.findChildViewById(rootView, id);
      if (emoji1 == null) {
        break missingId;
      }

      id = R.id.emoji2;
      TextView emoji2 = ViewBindings.findChildViewById(rootView, id);
      if (emoji2 == null) {
        break missingId;
      }

      id = R.id.emoji3;
      TextView emoji3 = ViewBindings.findChildViewById(rootView, id);
      if (emoji3 == null) {
        break missingId;
      }

      id = R.id.emoji4;
      TextView emoji4 = ViewBindings.findChildViewById(rootView, id);
      if (emoji4 == null) {
        break missingId;
      }

      id = R.id.emoji5;
      TextView emoji5 = ViewBindings.findChildViewById(rootView, id);
      if (emoji5 == null) {
        break missingId;
      }

      id = R.id.emoji6;
      TextView emoji6 = ViewBindings.findChildViewById(rootView, id);
      if (emoji6 == null) {
        break missingId;
      }

      id = R.id.emojiRow;
      LinearLayout emojiRow = ViewBindings.findChildViewById(rootView, id);
      if (emojiRow == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned a view; the cast throws ClassCastException
      // if the root is not a LinearLayout.
      return new SheetMessageActionsBinding((LinearLayout) rootView, actCopy, actDeleteAll,
          actDeleteMe, actEdit, actForward, actReplace, actReply, actReport, emoji1, emoji2, emoji3,
          emoji4, emoji5, emoji6, emojiRow);
    }
    // Converts the failed ID to its full resource name, such as com.velrotra.app:id/emoji4, so the
    // exception message names the child that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
