/*
 * Binds the sheet_upgrade layout's cancel and confirm labels, course field with suggestions, level
 * label, pill row with its horizontal scroller, level text field and school field to typed fields
 * under a ScrollView root. The inflate methods build the tree and end in bind. bind finds the
 * eight children in order and throws on the first one absent. Several IDs here also appear in
 * sheet_graduate, but each bind searches only the root it is given.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class SheetUpgradeBinding implements ViewBinding {
  /**
   * bind casts the given root to ScrollView, so the layout's top-level element must be one;
   * getRoot returns it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final TextView confirm;

  /**
   * AutoCompleteTextView, so callers can attach a suggestions adapter rather than only reading
   * typed text.
   */
  @NonNull
  public final AutoCompleteTextView course;

  @NonNull
  public final TextView levelLabel;

  @NonNull
  public final LinearLayout levelPills;

  /**
   * levelPills, levelScroll and levelText are separate fields; nothing here links them, and the
   * caller decides which to show.
   */
  @NonNull
  public final HorizontalScrollView levelScroll;

  @NonNull
  public final EditText levelText;

  @NonNull
  public final EditText school;

  private SheetUpgradeBinding(@NonNull ScrollView rootView, @NonNull TextView cancel,
      @NonNull TextView confirm, @NonNull AutoCompleteTextView course,
      @NonNull TextView levelLabel, @NonNull LinearLayout levelPills,
      @NonNull HorizontalScrollView levelScroll, @NonNull EditText levelText,
      @NonNull EditText school) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.confirm = confirm;
    this.course = course;
    this.levelLabel = levelLabel;
    this.levelPills = levelPills;
    this.levelScroll = levelScroll;
    this.levelText = levelText;
    this.school = school;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false), so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build layout params; adding to it happens next and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetUpgradeBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // id names the lookup in progress, so a break leaves the missing child's ID in it.
    missingId: {
      id = R.id.cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.confirm;
      TextView confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      id = R.id.course;
      AutoCompleteTextView course = ViewBindings.findChildViewById(rootView, id);
      if (course == null) {
        break missingId;
      }

      // Lookups follow declaration order: if levelLabel and school are both absent, levelLabel is
      // the one reported.
      id = R.id.levelLabel;
      TextView levelLabel = ViewBindings.findChildViewById(rootView, id);
      if (levelLabel == null) {
        break missingId;
      }

      id = R.id.levelPills;
      LinearLayout levelPills = ViewBindings.findChildViewById(rootView, id);
      if (levelPills == null) {
        break missingId;
      }

      id = R.id.levelScroll;
      HorizontalScrollView levelScroll = ViewBindings.findChildViewById(rootView, id);
      if (levelScroll == null) {
        break missingId;
      }

      id = R.id.levelText;
      EditText levelText = ViewBindings.findChildViewById(rootView, id);
      if (levelText == null) {
        break missingId;
      }

      id = R.id.school;
      EditText school = ViewBindings.findChildViewById(rootView, id);
      if (school == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed; a root that is not a ScrollView throws
      // ClassCastException here.
      return new SheetUpgradeBinding((ScrollView) rootView, cancel, confirm, course, levelLabel,
          levelPills, levelScroll, levelText, school);
    }
    // Expands the failed ID to its full name, for example com.velrotra.app:id/levelText, for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
