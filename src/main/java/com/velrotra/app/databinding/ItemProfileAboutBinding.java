/*
 * Binds the item_profile_about layout: a LinearLayout root, six TextViews and one LinearLayout,
 * rowDeptGroup. The inflate overloads build the view tree and delegate to bind. bind checks each
 * child by id in declaration order, and the private constructor stores them only after all have
 * been found. If any child is missing, an exception is raised, so every field of a constructed
 * binding is non-null.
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

public final class ItemProfileAboutBinding implements ViewBinding {
  /**
   * The view given to bind, returned unchanged by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rowClassLabel;

  @NonNull
  public final TextView rowClassValue;

  @NonNull
  public final LinearLayout rowDeptGroup;

  @NonNull
  public final TextView rowDeptLabel;

  @NonNull
  public final TextView rowDeptValue;

  @NonNull
  public final TextView rowJoinedValue;

  @NonNull
  public final TextView rowSchoolValue;

  /**
   * Called only from bind, after all seven views have been confirmed to exist.
   */
  private ItemProfileAboutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView rowClassLabel, @NonNull TextView rowClassValue,
      @NonNull LinearLayout rowDeptGroup, @NonNull TextView rowDeptLabel,
      @NonNull TextView rowDeptValue, @NonNull TextView rowJoinedValue,
      @NonNull TextView rowSchoolValue) {
    this.rootView = rootView;
    this.rowClassLabel = rowClassLabel;
    this.rowClassValue = rowClassValue;
    this.rowDeptGroup = rowDeptGroup;
    this.rowDeptLabel = rowDeptLabel;
    this.rowDeptValue = rowDeptValue;
    this.rowJoinedValue = rowJoinedValue;
    this.rowSchoolValue = rowSchoolValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfileAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the result is a detached root with no parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the value handed to bind is the layout root and not the
    // parent. Attaching, when requested, follows as a separate addView.
    View root = inflater.inflate(R.layout.item_profile_about, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out leaves id set to the first lookup that failed. For example, a layout missing
    // rowJoinedValue stops there after five successful lookups, and rowSchoolValue is never
    // searched.
    missingId: {
      id = R.id.rowClassLabel;
      // The assignment casts to TextView, so a view of another class under this id throws
      // ClassCastException here.
      TextView rowClassLabel = ViewBindings.findChildViewById(rootView, id);
      if (rowClassLabel == null) {
        break missingId;
      }

      id = R.id.rowClassValue;
      TextView rowClassValue = ViewBindings.findChildViewById(rootView, id);
      if (rowClassValue == null) {
        break missingId;
      }

      id = R.id.rowDeptGroup;
      LinearLayout rowDeptGroup = ViewBindings.findChildViewById(rootView, id);
      if (rowDeptGroup == null) {
        break missingId;
      }

      id = R.id.rowDeptLabel;
      TextView rowDeptLabel = ViewBindings.findChildViewById(rootView, id);
      if (rowDeptLabel == null) {
        break missingId;
      }

      id = R.id.rowDeptValue;
      TextView rowDeptValue = ViewBindings.findChildViewById(rootView, id);
      if (rowDeptValue == null) {
        break missingId;
      }

      id = R.id.rowJoinedValue;
      TextView rowJoinedValue = ViewBindings.findChildViewById(rootView, id);
      if (rowJoinedValue == null) {
        break missingId;
      }

      id = R.id.rowSchoolValue;
      TextView rowSchoolValue = ViewBindings.findChildViewById(rootView, id);
      if (rowSchoolValue == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException after every lookup has passed.
      return new ItemProfileAboutBinding((LinearLayout) rootView, rowClassLabel, rowClassValue,
          rowDeptGroup, rowDeptLabel, rowDeptValue, rowJoinedValue, rowSchoolValue);
    }
    // Reported as a NullPointerException carrying the resource name, for example
    // "com.velrotra.app:id/rowDeptGroup", rather than returning null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
