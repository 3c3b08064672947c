/*
 * Wraps the inflated item_profile_loading layout so callers get its top view typed as a
 * LinearLayout. Both inflate overloads end in bind, which rejects only a null view and then casts
 * it. No child views are looked up, so getRoot is the only view this binding offers.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.velrotra.app.R;

public final class ItemProfileLoadingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemProfileLoadingBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfileLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout params against, so the root's
    // layout_ attributes go unused until a caller adds the view to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_profile_loading, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileLoadingBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the given view is not a LinearLayout.
    return new ItemProfileLoadingBinding((LinearLayout) rootView);
  }
}
