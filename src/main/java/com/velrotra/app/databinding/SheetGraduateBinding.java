/*
 * Gives typed access to the views of the sheet_graduate layout: cancel and confirm labels, a
 * course field with suggestions, a department pill row with its horizontal scroller, two mode
 * labels and a school field. Inflating goes through inflate, which defers to bind. bind finds all
 * eight children beneath a ScrollView root and fails on the first one absent. An instance is only
 * created once every lookup has succeeded, so no field is ever null.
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

public final class SheetGraduateBinding implements ViewBinding {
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
   * AutoCompleteTextView rather than a plain EditText, so callers can attach an adapter of
   * suggestions to it.
   */
  @NonNull
  public final AutoCompleteTextView course;

  @NonNull
  public final LinearLayout deptPills;

  @NonNull
  public final HorizontalScrollView deptScroll;

  @NonNull
  public final TextView modeCourse;

  @NonNull
  public final TextView modeDept;

  @NonNull
  public final EditText school;

  private SheetGraduateBinding(@NonNull ScrollView rootView, @NonNull TextView cancel,
      @NonNull TextView confirm, @NonNull AutoCompleteTextView course,
      @NonNull LinearLayout deptPills, @NonNull HorizontalScrollView deptScroll,
      @NonNull TextView modeCourse, @NonNull TextView modeDept, @NonNull EditText school) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.confirm = confirm;
    this.course = course;
    this.deptPills = deptPills;
    this.deptScroll = deptScroll;
    this.modeCourse = modeCourse;
    this.modeDept = modeDept;
    this.school = school;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetGraduateBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching; the root is then laid out without
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetGraduateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to derive layout params here; adding to it happens in the next step.
    // attachToParent true with a null parent ends in a NullPointerException from addView.
    View root = inflater.inflate(R.layout.sheet_graduate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetGraduateBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // The lookup order fixes which ID gets reported: with both deptPills and school absent, the
    // search stops at deptPills and that name is reported.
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

      // Any child ID that resolves to a view of another class fails here with ClassCastException
      // rather than a missing-view error.
      id = R.id.deptPills;
      LinearLayout deptPills = ViewBindings.findChildViewById(rootView, id);
      if (deptPills == null) {
        break missingId;
      }

      id = R.id.deptScroll;
      HorizontalScrollView deptScroll = ViewBindings.findChildViewById(rootView, id);
      if (deptScroll == null) {
        break missingId;
      }

      id = R.id.modeCourse;
      TextView modeCourse = ViewBindings.findChildViewById(rootView, id);
      if (modeCourse == null) {
        break missingId;
      }

      id = R.id.modeDept;
      TextView modeDept = ViewBindings.findChildViewById(rootView, id);
      if (modeDept == null) {
        break missingId;
      }

      id = R.id.school;
      EditText school = ViewBindings.findChildViewById(rootView, id);
      if (school == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed; the ScrollView cast throws
      // ClassCastException for any other root type.
      return new SheetGraduateBinding((ScrollView) rootView, cancel, confirm, course, deptPills,
          deptScroll, modeCourse, modeDept, school);
    }
    // id still holds the ID of the failed lookup, and getResourceName expands it, for example to
    // com.velrotra.app:id/course.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
