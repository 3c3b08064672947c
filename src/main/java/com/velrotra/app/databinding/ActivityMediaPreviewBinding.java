/*
 * Binds the activity_media_preview layout, rooted in a FrameLayout, to three views: an ImageView,
 * a TextView and a ViewPager2. inflate creates the tree and passes it to bind, which looks up the
 * three IDs in order and builds the binding only if all of them resolve. Otherwise it throws a
 * NullPointerException that names the first missing ID.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.velrotra.app.R;

public final class ActivityMediaPreviewBinding implements ViewBinding {
  /**
   * The FrameLayout root; bind casts the view it receives to this type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView close;

  @NonNull
  public final TextView counter;

  @NonNull
  public final ViewPager2 pager;

  /**
   * Private, so the only way to get an instance is through bind, after its null checks.
   */
  private ActivityMediaPreviewBinding(@NonNull FrameLayout rootView, @NonNull ImageView close,
      @NonNull TextView counter, @NonNull ViewPager2 pager) {
    this.rootView = rootView;
    this.close = close;
    this.counter = counter;
    this.pager = pager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMediaPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches; when attachToParent is true the view is added by hand, so parent
   * must not be null in that case.
   */
  @NonNull
  public static ActivityMediaPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_media_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a FrameLayout whose descendants carry close, counter and pager.
   */
  @NonNull
  public static ActivityMediaPreviewBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // id tracks the lookup in progress, so breaking out reports exactly the view that was not
    // found.
    missingId: {
      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.counter;
      TextView counter = ViewBindings.findChildViewById(rootView, id);
      if (counter == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      return new ActivityMediaPreviewBinding((FrameLayout) rootView, close, counter, pager);
    }
    // Converts the ID to its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
