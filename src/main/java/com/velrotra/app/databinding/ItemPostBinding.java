/*
 * Holds direct references to the nineteen child views of the item_post layout and to its
 * LinearLayout root, so callers read fields instead of repeating view lookups. Both inflate
 * overloads inflate that layout and pass the result to bind. bind looks up every child by id in a
 * fixed order and calls the private constructor only after all of them are found. A binding
 * therefore exists only when every one of those views is present; otherwise bind throws before any
 * object is built. Callers who inflated the layout themselves can call bind directly.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ItemPostBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; it is the same view object that was passed to bind,
   * cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView avatarAnon;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final TextView avatarText;

  @NonNull
  public final FrameLayout avatarWrap;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView commentBtn;

  @NonNull
  public final TextView content;

  @NonNull
  public final TextView follow;

  @NonNull
  public final TextView hiddenNote;

  @NonNull
  public final TextView likeBtn;

  @NonNull
  public final LinearLayout mediaGrid;

  @NonNull
  public final ImageView menu;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView repostHeader;

  @NonNull
  public final TextView saveBtn;

  @NonNull
  public final LinearLayout timetable;

  @NonNull
  public final HorizontalScrollView timetableScroll;

  @NonNull
  public final TextView viewsBtn;

  /**
   * Private, so a binding can only come from bind, which has already null-checked every argument
   * in the same order as these parameters.
   */
  private ItemPostBinding(@NonNull LinearLayout rootView, @NonNull ImageView avatarAnon,
      @NonNull ImageView avatarImage, @NonNull TextView avatarText,
      @NonNull FrameLayout avatarWrap, @NonNull TextView badge, @NonNull TextView commentBtn,
      @NonNull TextView content, @NonNull TextView follow, @NonNull TextView hiddenNote,
      @NonNull TextView likeBtn, @NonNull LinearLayout mediaGrid, @NonNull ImageView menu,
      @NonNull TextView meta, @NonNull TextView name, @NonNull TextView repostHeader,
      @NonNull TextView saveBtn, @NonNull LinearLayout timetable,
      @NonNull HorizontalScrollView timetableScroll, @NonNull TextView viewsBtn) {
    this.rootView = rootView;
    this.avatarAnon = avatarAnon;
    this.avatarImage = avatarImage;
    this.avatarText = avatarText;
    this.avatarWrap = avatarWrap;
    this.badge = badge;
    this.commentBtn = commentBtn;
    this.content = content;
    this.follow = follow;
    this.hiddenNote = hiddenNote;
    this.likeBtn = likeBtn;
    this.mediaGrid = mediaGrid;
    this.menu = menu;
    this.meta = meta;
    this.name = name;
    this.repostHeader = repostHeader;
    this.saveBtn = saveBtn;
    this.timetable = timetable;
    this.timetableScroll = timetableScroll;
    this.viewsBtn = viewsBtn;
  }

  /**
   * Narrowed from View to LinearLayout, so callers get the layout's real root type without
   * casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): with no parent, the inflater has no parent to build
   * layout params for, and nothing is attached.
   */
  @NonNull
  public static ItemPostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true. Passing parent still
    // lets the inflater build layout params for that parent type. Attaching is done separately
    // below, so bind receives the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.item_post, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true, so in that case parent must be non-null despite
      // the @Nullable parameter.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPostBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw below, with id still
    // holding the failing resource. For example, if follow is absent, the seven earlier lookups
    // succeed, id becomes R.id.follow, and hiddenNote through viewsBtn are never searched.
    missingId: {
      id = R.id.avatarAnon;
      // The generic result is cast to the declared type at this assignment. A view that has this
      // id but a different class therefore fails with ClassCastException instead of taking the
      // null path.
      ImageView avatarAnon = ViewBindings.findChildViewById(rootView, id);
      if (avatarAnon == null) {
        break missingId;
      }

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

      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.commentBtn;
      TextView commentBtn = ViewBindings.findChildViewById(rootView, id);
      if (commentBtn == null) {
        break missingId;
      }

      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.follow;
      TextView follow = ViewBindings.findChildViewById(rootView, id);
      if (follow == null) {
        break missingId;
      }

      id = R.id.hiddenNote;
      TextView hiddenNote = ViewBindings.findChildViewById(rootView, id);
      if (hiddenNote == null) {
        break missingId;
      }

      id = R.id.likeBtn;
      TextView likeBtn = ViewBindings.findChildViewById(rootView, id);
      if (likeBtn == null) {
        break missingId;
      }

      id = R.id.mediaGrid;
      LinearLayout mediaGrid = ViewBindings.findChildViewById(rootView, id);
      if (mediaGrid == null) {
        break missingId;
      }

      id = R.id.menu;
      ImageView menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.repostHeader;
      TextView repostHeader = ViewBindings.findChildViewById(rootView, id);
      if (repostHeader == null) {
        break missingId;
      }

      id = R.id.saveBtn;
      TextView saveBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBtn == null) {
        break missingId;
      }

      id = R.id.timetable;
      LinearLayout timetable = ViewBindings.findChildViewById(rootView, id);
      if (timetable == null) {
        break missingId;
      }

      id = R.id.timetableScroll;
      HorizontalScrollView timetableScroll = ViewBindings.findChildViewById(rootView, id);
      if (timetableScroll == null) {
        break missingId;
      }

      id = R.id.viewsBtn;
      TextView viewsBtn = ViewBindings.findChildViewById(rootView, id);
      if (viewsBtn == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups returned non-null. The cast throws
      // ClassCastException if rootView is not a LinearLayout.
      return new ItemPostBinding((LinearLayout) rootView, avatarAnon, avatarImage, avatarText,
          avatarWrap, badge, commentBtn, content, follow, hiddenNote, likeBtn, mediaGrid, menu,
          meta, name, repostHeader, saveBtn, timetable, timetableScroll, viewsBtn);
    }
    // Turns the raw integer into its full resource name, such as "com.velrotra.app:id/badge", so
    // the message points at the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a binding never holds a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
