/*
 * Binds the activity_new_chat layout, rooted in a LinearLayout, to four views: two TextViews, a
 * RecyclerView and an EditText. inflate produces the tree and hands it to bind; bind looks each ID
 * up in order and returns a binding only when all four were found, so its fields are never null.
 * The first missing ID is named in a NullPointerException.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ActivityNewChatBinding implements ViewBinding {
  /**
   * The LinearLayout root; the cast in bind fixes this type, so the layout's top view has to be a
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView back;

  @NonNull
  public final TextView hint;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final EditText search;

  /**
   * Private, so only bind creates instances, and it passes only views that were found.
   */
  private ActivityNewChatBinding(@NonNull LinearLayout rootView, @NonNull TextView back,
      @NonNull TextView hint, @NonNull RecyclerView list, @NonNull EditText search) {
    this.rootView = rootView;
    this.back = back;
    this.hint = hint;
    this.list = list;
    this.search = search;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNewChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attachment is not left to the inflater: the view is added after inflating, which needs a
   * non-null parent when attachToParent is true.
   */
  @NonNull
  public static ActivityNewChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_new_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds an existing tree; each of back, hint, list and search must exist under rootView.
   */
  @NonNull
  public static ActivityNewChatBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out with id still set to the ID being tried, so the error names the
    // first missing view, for example hint when both hint and list are absent.
    missingId: {
      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      return new ActivityNewChatBinding((LinearLayout) rootView, back, hint, list, search);
    }
    // Produces the package:id/name form so the exception names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
