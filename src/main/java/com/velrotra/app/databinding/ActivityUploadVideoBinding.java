/*
 * Binds the video upload layout to typed fields. inflate builds the tree from
 * R.layout.activity_upload_video and hands its root to bind. bind resolves thirteen descendant
 * views in alphabetical ID order and stores them with the root in an immutable holder. The fields
 * cover a text input, labels, images, frame containers and a Media3 PlayerView, each typed as bind
 * expects it. A single absent ID aborts binding with an exception naming it, so callers never
 * receive a partly filled binding.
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
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ActivityUploadVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText caption;

  @NonNull
  public final TextView change;

  @NonNull
  public final ImageView close;

  @NonNull
  public final TextView counter;

  @NonNull
  public final TextView duration;

  @NonNull
  public final LinearLayout emptyHint;

  @NonNull
  public final TextView fileInfo;

  @NonNull
  public final FrameLayout pickArea;

  /**
   * This field is typed as the Media3 PlayerView. The layout element with this ID must be that
   * class or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final PlayerView player;

  /**
   * post and postBottom are two separate views. bind requires both, so removing either ID from the
   * layout breaks binding.
   */
  @NonNull
  public final TextView post;

  @NonNull
  public final TextView postBottom;

  @NonNull
  public final FrameLayout previewGroup;

  @NonNull
  public final ImageView thumb;

  /**
   * Arguments come in the same order that bind looks the views up. The constructor only stores
   * them and does no checks of its own.
   */
  private ActivityUploadVideoBinding(@NonNull LinearLayout rootView, @NonNull EditText caption,
      @NonNull TextView change, @NonNull ImageView close, @NonNull TextView counter,
      @NonNull TextView duration, @NonNull LinearLayout emptyHint, @NonNull TextView fileInfo,
      @NonNull FrameLayout pickArea, @NonNull PlayerView player, @NonNull TextView post,
      @NonNull TextView postBottom, @NonNull FrameLayout previewGroup, @NonNull ImageView thumb) {
    this.rootView = rootView;
    this.caption = caption;
    this.change = change;
    this.close = close;
    this.counter = counter;
    this.duration = duration;
    this.emptyHint = emptyHint;
    this.fileInfo = fileInfo;
    this.pickArea = pickArea;
    this.player = player;
    this.post = post;
    this.postBottom = postBottom;
    this.previewGroup = previewGroup;
    this.thumb = thumb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUploadVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the returned root is detached and has no
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUploadVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. When attachToParent is set, the view is added by hand
    // below, and a null parent then throws.
    View root = inflater.inflate(R.layout.activity_upload_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUploadVideoBinding bind(@NonNull View rootView) {
    int id;
    // Example: if caption and change resolve but close is absent, id is R.id.close when the break
    // fires, and the ten lookups after it never run.
    missingId: {
      id = R.id.caption;
      EditText caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      id = R.id.change;
      TextView change = ViewBindings.findChildViewById(rootView, id);
      if (change == null) {
        break missingId;
      }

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

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.emptyHint;
      LinearLayout emptyHint = ViewBindings.findChildViewById(rootView, id);
      if (emptyHint == null) {
        break missingId;
      }

      id = R.id.fileInfo;
      TextView fileInfo = ViewBindings.findChildViewById(rootView, id);
      if (fileInfo == null) {
        break missingId;
      }

      id = R.id.pickArea;
      FrameLayout pickArea = ViewBindings.findChildViewById(rootView, id);
      if (pickArea == null) {
        break missingId;
      }

      id = R.id.player;
      PlayerView player = ViewBindings.findChildViewById(rootView, id);
      if (player == null) {
        break missingId;
      }

      id = R.id.post;
      TextView post = ViewBindings.findChildViewById(rootView, id);
      if (post == null) {
        break missingId;
      }

      id = R.id.postBottom;
      TextView postBottom = ViewBindings.findChildViewById(rootView, id);
      if (postBottom == null) {
        break missingId;
      }

      id = R.id.previewGroup;
      FrameLayout previewGroup = ViewBindings.findChildViewById(rootView, id);
      if (previewGroup == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      // Casting here throws ClassCastException if the root is not a LinearLayout, even though
      // every child lookup succeeded.
      return new ActivityUploadVideoBinding((LinearLayout) rootView, caption, change, close, counter,
          duration, emptyHint, fileInfo, pickArea, player, post, postBottom, previewGroup, thumb);
    }
    // getResourceName turns the failed ID into its package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
