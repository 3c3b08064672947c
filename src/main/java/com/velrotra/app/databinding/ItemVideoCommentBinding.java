/*
 * Binds the item_video_comment layout: a LinearLayout root plus avatar, avatarFrame, avatarImage,
 * reply, text and who. The inflate overloads inflate the layout and delegate to bind. bind
 * resolves the six children by id in order and throws on the first one it cannot find, so every
 * field of a returned binding is non-null.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ItemVideoCommentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView avatar;

  @NonNull
  public final FrameLayout avatarFrame;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final TextView reply;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView who;

  /**
   * Private, so only bind creates instances. Four of the six child parameters are TextViews, so
   * the compiler would not catch reply, text and who being passed in the wrong order.
   */
  private ItemVideoCommentBinding(@NonNull LinearLayout rootView, @NonNull TextView avatar,
      @NonNull FrameLayout avatarFrame, @NonNull ImageView avatarImage, @NonNull TextView reply,
      @NonNull TextView text, @NonNull TextView who) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.avatarFrame = avatarFrame;
    this.avatarImage = avatarImage;
    this.reply = reply;
    this.text = text;
    this.who = who;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoCommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the returned view as the layout's LinearLayout root rather
    // than parent, which bind relies on for its cast.
    View root = inflater.inflate(R.layout.item_video_comment, parent, false);
    // parent must be non-null here, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoCommentBinding bind(@NonNull View rootView) {
    int id;
    // Each break jumps straight to the throw with id left at the failed lookup. For example, if
    // reply and who are both missing, reply is reported because it is looked up first.
    missingId: {
      id = R.id.avatar;
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.avatarFrame;
      FrameLayout avatarFrame = ViewBindings.findChildViewById(rootView, id);
      if (avatarFrame == null) {
        break missingId;
      }

      id = R.id.avatarImage;
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.reply;
      TextView reply = ViewBindings.findChildViewById(rootView, id);
      if (reply == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.who;
      TextView who = ViewBindings.findChildViewById(rootView, id);
      if (who == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new ItemVideoCommentBinding((LinearLayout) rootView, avatar, avatarFrame, avatarImage,
          reply, text, who);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
