/*
 * Binds the item_video layout: a LinearLayout root plus 31 child views, each held in a public
 * final field typed to match the layout. Callers either inflate the layout through one of the two
 * inflate overloads, which both end in bind, or pass an existing root straight to bind. bind looks
 * up every child by id in a fixed order and calls the private constructor only once all 31 are
 * found. On the first failed lookup it throws a NullPointerException carrying that view's resource
 * name, so a half-filled binding cannot exist.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ItemVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * avatar is a TextView, avatarImage an ImageView and avatarFrame a FrameLayout; each has its own
   * id and lookup, so a layout must keep all three.
   */
  @NonNull
  public final TextView avatar;

  @NonNull
  public final FrameLayout avatarFrame;

  @NonNull
  public final ImageView avatarImage;

  /**
   * Each of the comment, like, save and share groups binds a LinearLayout, an ImageView and a
   * TextView as three separate fields. This lets callers reach an icon or count directly without
   * walking the LinearLayout's children.
   */
  @NonNull
  public final LinearLayout commentBtn;

  @NonNull
  public final ImageView commentBtnIcon;

  @NonNull
  public final TextView commentCount;

  @NonNull
  public final TextView desc;

  @NonNull
  public final TextView follow;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ImageView heartBurst;

  @NonNull
  public final LinearLayout likeBtn;

  @NonNull
  public final ImageView likeBtnIcon;

  @NonNull
  public final TextView likeCount;

  @NonNull
  public final ImageView more;

  @NonNull
  public final ImageView mute;

  @NonNull
  public final TextView name;

  @NonNull
  public final LinearLayout nameBlock;

  @NonNull
  public final ImageView playIcon;

  /**
   * The only widget here from media3 rather than the framework; the layout's view with this id
   * must be a PlayerView or a subclass of it.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final FrameLayout playerWrap;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout saveBtn;

  @NonNull
  public final ImageView saveBtnIcon;

  @NonNull
  public final TextView saveCount;

  @NonNull
  public final LinearLayout shareBtn;

  @NonNull
  public final ImageView shareBtnIcon;

  @NonNull
  public final TextView shareCount;

  @NonNull
  public final TextView sub;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final TextView verified;

  @NonNull
  public final TextView viewCount;

  /**
   * Private, so instances come only from bind, after every lookup has returned non-null. Many
   * parameters share a type (14 are TextViews), so swapping two of them, such as likeCount and
   * saveCount, would still compile and silently bind the wrong view. The argument order in bind's
   * call must match this list.
   */
  private ItemVideoBinding(@NonNull LinearLayout rootView, @NonNull TextView avatar,
      @NonNull FrameLayout avatarFrame, @NonNull ImageView avatarImage,
      @NonNull LinearLayout commentBtn, @NonNull ImageView commentBtnIcon,
      @NonNull TextView commentCount, @NonNull TextView desc, @NonNull TextView follow,
      @NonNull LinearLayout header, @NonNull ImageView heartBurst, @NonNull LinearLayout likeBtn,
      @NonNull ImageView likeBtnIcon, @NonNull TextView likeCount, @NonNull ImageView more,
      @NonNull ImageView mute, @NonNull TextView name, @NonNull LinearLayout nameBlock,
      @NonNull ImageView playIcon, @NonNull PlayerView playerView,
      @NonNull FrameLayout playerWrap, @NonNull ProgressBar progress,
      @NonNull LinearLayout saveBtn, @NonNull ImageView saveBtnIcon, @NonNull TextView saveCount,
      @NonNull LinearLayout shareBtn, @NonNull ImageView shareBtnIcon,
      @NonNull TextView shareCount, @NonNull TextView sub, @NonNull ImageView thumb,
      @NonNull TextView verified, @NonNull TextView viewCount) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.avatarFrame = avatarFrame;
    this.avatarImage = avatarImage;
    this.commentBtn = commentBtn;
    this.commentBtnIcon = commentBtnIcon;
    this.commentCount = commentCount;
    this.desc = desc;
    this.follow = follow;
    this.header = header;
    this.heartBurst = heartBurst;
    this.likeBtn = likeBtn;
    this.likeBtnIcon = likeBtnIcon;
    this.likeCount = likeCount;
    this.more = more;
    this.mute = mute;
    this.name = name;
    this.nameBlock = nameBlock;
    this.playIcon = playIcon;
    this.playerView = playerView;
    this.playerWrap = playerWrap;
    this.progress = progress;
    this.saveBtn = saveBtn;
    this.saveBtnIcon = saveBtnIcon;
    this.saveCount = saveCount;
    this.shareBtn = shareBtn;
    this.shareBtnIcon = shareBtnIcon;
    this.shareCount = shareCount;
    this.sub = sub;
    this.thumb = thumb;
    this.verified = verified;
    this.viewCount = viewCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that bind was given, not a copy or a parent.
    return rootView;
  }

  @NonNull
  public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with a null parent leaves the root detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed for layout params, but attach is false so the call returns the item_video
    // root itself. Passing true would make the inflater return parent instead, and bind would then
    // look up ids under the wrong view and cast parent to LinearLayout.
    View root = inflater.inflate(R.layout.item_video, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it identifies the view that was missing.
    int id;
    // A break leaves this block, skipping the return and falling through to the throw. This
    // replaces 31 separate throw statements.
    missingId: {
      // Lookups run in this order and stop at the first miss, so only one missing id is reported.
      // For example, if both heartBurst and mute are absent, the message names heartBurst, because
      // it is checked earlier.
      id = R.id.avatar;
      // findChildViewById is generic, so the cast happens at this assignment. A view with this id
      // but of another class throws ClassCastException here, not the NullPointerException below.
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

      id = R.id.commentBtn;
      LinearLayout commentBtn = ViewBindings.findChildViewById(rootView, id);
      if (commentBtn == null) {
        break missingId;
      }

      id = R.id.commentBtnIcon;
      ImageView commentBtnIcon = ViewBindings.findChildViewById(rootView, id);
      if (commentBtnIcon == null) {
        break missingId;
      }

      id = R.id.commentCount;
      TextView commentCount = ViewBindings.findChildViewById(rootView, id);
      if (commentCount == null) {
        break missingId;
      }

      id = R.id.desc;
      TextView desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.follow;
      TextView follow = ViewBindings.findChildViewById(rootView, id);
      if (follow == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.heartBurst;
      ImageView heartBurst = ViewBindings.findChildViewById(rootView, id);
      if (heartBurst == null) {
        break missingId;
      }

      id = R.id.likeBtn;
      LinearLayout likeBtn = ViewBindings.findChildViewById(rootView, id);
      if (likeBtn == null) {
        break missingId;
      }

      id = R.id.likeBtnIcon;
      ImageView likeBtnIcon = ViewBindings.findChildViewById(rootView, id);
      if (likeBtnIcon == null) {
        break missingId;
      }

      id = R.id.likeCount;
      TextView likeCount = ViewBindings.findChildViewById(rootView, id);
      if (likeCount == null) {
        break missingId;
      }

      id = R.id.more;
      ImageView more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.mute;
      ImageView mute = ViewBindings.findChildViewById(rootView, id);
      if (mute == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.nameBlock;
      LinearLayout nameBlock = ViewBindings.findChildViewById(rootView, id);
      if (nameBlock == null) {
        break missingId;
      }

      id = R.id.playIcon;
      ImageView playIcon = ViewBindings.findChildViewById(rootView, id);
      if (playIcon == null) {
        break missingId;
      }

      id = R.id.playerView;
      // A view with this id that is not a PlayerView fails here with ClassCastException.
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.playerWrap;
      FrameLayout playerWrap = ViewBindings.findChildViewById(rootView, id);
      if (playerWrap == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.saveBtn;
      LinearLayout saveBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBtn == null) {
        break missingId;
      }

      id = R.id.saveBtnIcon;
      ImageView saveBtnIcon = ViewBindings.findChildViewById(rootView, id);
      if (saveBtnIcon == null) {
        break missingId;
      }

      id = R.id.saveCount;
      TextView saveCount = ViewBindings.findChildViewById(rootView, id);
      if (saveCount == null) {
        break missingId;
      }

      id = R.id.shareBtn;
      LinearLayout shareBtn = ViewBindings.findChildViewById(rootView, id);
      if (shareBtn == null) {
        break missingId;
      }

      id = R.id.shareBtnIcon;
      ImageView shareBtnIcon = ViewBindings.findChildViewById(rootView, id);
      if (shareBtnIcon == null) {
        break missingId;
      }

      id = R.id.shareCount;
      TextView shareCount = ViewBindings.findChildViewById(rootView, id);
      if (shareCount == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      id = R.id.verified;
      TextView verified = ViewBindings.findChildViewById(rootView, id);
      if (verified == null) {
        break missingId;
      }

      id = R.id.viewCount;
      TextView viewCount = ViewBindings.findChildViewById(rootView, id);
      if (viewCount == null) {
        break missingId;
      }

      // Reached only when all 31 lookups succeed. The root cast throws ClassCastException if the
      // layout's top view is not a LinearLayout.
      return new ItemVideoBinding((LinearLayout) rootView, avatar, avatarFrame, avatarImage,
          commentBtn, commentBtnIcon, commentCount, desc, follow, header, heartBurst, likeBtn,
          likeBtnIcon, likeCount, more, mute, name, nameBlock, playIcon, playerView, playerWrap,
          progress, saveBtn, saveBtnIcon, saveCount, shareBtn, shareBtnIcon, shareCount, sub, thumb,
          verified, viewCount);
    }
    // getResourceName gives the full package:type/entry form of the id, which is appended to the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
