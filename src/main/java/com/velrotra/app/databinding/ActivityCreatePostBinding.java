/*
 * Binds the activity_create_post layout to fifteen typed view fields so callers can reach each
 * named view without repeated lookups. Callers either go through inflate, which builds the view
 * tree and passes it to bind, or call bind directly on a tree inflated elsewhere. bind looks up
 * every ID in a fixed order and constructs an instance only after each lookup has returned a view,
 * so no public field of a returned binding is ever null. The first ID that cannot be found stops
 * the lookups and is reported by its resource name in a NullPointerException.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ActivityCreatePostBinding implements ViewBinding {
  /**
   * Top of the inflated tree, typed as LinearLayout because bind casts the view it receives to
   * that type; getRoot exposes it to callers.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addDay;

  @NonNull
  public final TextView addMedia;

  @NonNull
  public final SwitchCompat anonymous;

  @NonNull
  public final ImageView back;

  @NonNull
  public final EditText content;

  @NonNull
  public final LinearLayout mediaRow;

  @NonNull
  public final HorizontalScrollView mediaScroll;

  @NonNull
  public final TextView postBtn;

  @NonNull
  public final Spinner timetableClass;

  @NonNull
  public final LinearLayout timetableEditor;

  @NonNull
  public final LinearLayout timetableSection;

  @NonNull
  public final TextView typeNormal;

  @NonNull
  public final TextView typeTimetable;

  @NonNull
  public final ProgressBar uploadBar;

  @NonNull
  public final Spinner visibility;

  /**
   * Private, so instances only come from bind, which passes views it has already checked for null.
   */
  private ActivityCreatePostBinding(@NonNull LinearLayout rootView, @NonNull TextView addDay,
      @NonNull TextView addMedia, @NonNull SwitchCompat anonymous, @NonNull ImageView back,
      @NonNull EditText content, @NonNull LinearLayout mediaRow,
      @NonNull HorizontalScrollView mediaScroll, @NonNull TextView postBtn,
      @NonNull Spinner timetableClass, @NonNull LinearLayout timetableEditor,
      @NonNull LinearLayout timetableSection, @NonNull TextView typeNormal,
      @NonNull TextView typeTimetable, @NonNull ProgressBar uploadBar,
      @NonNull Spinner visibility) {
    this.rootView = rootView;
    this.addDay = addDay;
    this.addMedia = addMedia;
    this.anonymous = anonymous;
    this.back = back;
    this.content = content;
    this.mediaRow = mediaRow;
    this.mediaScroll = mediaScroll;
    this.postBtn = postBtn;
    this.timetableClass = timetableClass;
    this.timetableEditor = timetableEditor;
    this.timetableSection = timetableSection;
    this.typeNormal = typeNormal;
    this.typeTimetable = typeTimetable;
    this.uploadBar = uploadBar;
    this.visibility = visibility;
  }

  /**
   * Returns the exact view that was given to bind, so a binding made by inflate returns the
   * freshly inflated tree.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout params are not built for any
   * container.
   */
  @NonNull
  public static ActivityCreatePostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreatePostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params are built for it; attachment is always
    // false here and done by hand below, so calling with attachToParent true and a null parent
    // throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_create_post, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose descendants carry these IDs, but rootView itself must be a
   * LinearLayout, or the cast at construction throws ClassCastException even after all fifteen
   * lookups succeed.
   */
  @NonNull
  public static ActivityCreatePostBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // Labeled block: each failed lookup breaks out with id still holding the ID it was trying, so
    // if several views are absent only the first in this order is named, for example addMedia when
    // both addMedia and postBtn are missing.
    missingId: {
      id = R.id.addDay;
      TextView addDay = ViewBindings.findChildViewById(rootView, id);
      if (addDay == null) {
        break missingId;
      }

      id = R.id.addMedia;
      TextView addMedia = ViewBindings.findChildViewById(rootView, id);
      if (addMedia == null) {
        break missingId;
      }

      id = R.id.anonymous;
      SwitchCompat anonymous = ViewBindings.findChildViewById(rootView, id);
      if (anonymous == null) {
        break missingId;
      }

      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.content;
      EditText content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.mediaRow;
      LinearLayout mediaRow = ViewBindings.findChildViewById(rootView, id);
      if (mediaRow == null) {
        break missingId;
      }

      id = R.id.mediaScroll;
      HorizontalScrollView mediaScroll = ViewBindings.findChildViewById(rootView, id);
      if (mediaScroll == null) {
        break missingId;
      }

      id = R.id.postBtn;
      TextView postBtn = ViewBindings.findChildViewById(rootView, id);
      if (postBtn == null) {
        break missingId;
      }

      id = R.id.timetableClass;
      Spinner timetableClass = ViewBindings.findChildViewById(rootView, id);
      if (timetableClass == null) {
        break missingId;
      }

      id = R.id.timetableEditor;
      LinearLayout timetableEditor = ViewBindings.findChildViewById(rootView, id);
      if (timetableEditor == null) {
        break missingId;
      }

      id = R.id.timetableSection;
      LinearLayout timetableSection = ViewBindings.findChildViewById(rootView, id);
      if (timetableSection == null) {
        break missingId;
      }

      id = R.id.typeNormal;
      TextView typeNormal = ViewBindings.findChildViewById(rootView, id);
      if (typeNormal == null) {
        break missingId;
      }

      id = R.id.typeTimetable;
      TextView typeTimetable = ViewBindings.findChildViewById(rootView, id);
      if (typeTimetable == null) {
        break missingId;
      }

      id = R.id.uploadBar;
      ProgressBar uploadBar = ViewBindings.findChildViewById(rootView, id);
      if (uploadBar == null) {
        break missingId;
      }

      id = R.id.visibility;
      Spinner visibility = ViewBindings.findChildViewById(rootView, id);
      if (visibility == null) {
        break missingId;
      }

      // Reached only when every lookup above found a view.
      return new ActivityCreatePostBinding((LinearLayout) rootView, addDay, addMedia, anonymous,
          back, content, mediaRow, mediaScroll, postBtn, timetableClass, timetableEditor,
          timetableSection, typeNormal, typeTimetable, uploadBar, visibility);
    }
    // getResourceName gives the name in the form package:id/name, for example ending in id/addDay,
    // which makes the message readable instead of showing the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
