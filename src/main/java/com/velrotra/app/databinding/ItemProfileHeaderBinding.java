/*
 * Holds the item_profile_header layout's LinearLayout root and twenty-six child views in public
 * final fields. Both inflate overloads inflate that layout without attaching it, add it to the
 * parent if asked, and then pass the root to bind. bind looks up the children one by one, in the
 * same order as the fields. It builds the binding only after every lookup succeeds, so no field of
 * a binding is ever null. A missing child stops the search and throws with that child's resource
 * name.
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

public final class ItemProfileHeaderBinding implements ViewBinding {
  /**
   * The exact view passed to bind, cast to LinearLayout and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actions;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final TextView avatarText;

  @NonNull
  public final FrameLayout avatarWrap;

  @NonNull
  public final TextView bio;

  @NonNull
  public final TextView classPill;

  @NonNull
  public final ImageView coverImage;

  @NonNull
  public final FrameLayout coverWrap;

  @NonNull
  public final LinearLayout friendsCell;

  @NonNull
  public final TextView friendsNum;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView officialLabel;

  /**
   * Declared as plain View, so bind accepts any view class under this id; statsDivider is declared
   * the same way.
   */
  @NonNull
  public final View onlineDot;

  @NonNull
  public final HorizontalScrollView pillsScroll;

  @NonNull
  public final TextView postsNum;

  @NonNull
  public final TextView primaryBtn;

  @NonNull
  public final TextView schoolPill;

  @NonNull
  public final LinearLayout secondaryBtn;

  @NonNull
  public final TextView secondarySub;

  @NonNull
  public final TextView secondaryTitle;

  @NonNull
  public final LinearLayout statsCard;

  @NonNull
  public final View statsDivider;

  @NonNull
  public final TextView tabAbout;

  @NonNull
  public final TextView tabPosts;

  @NonNull
  public final TextView tabRewards;

  @NonNull
  public final LinearLayout tabs;

  /**
   * Private; bind is the only caller, and it passes twenty-six views it has already checked for
   * null, in the same order as these parameters.
   */
  private ItemProfileHeaderBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actions,
      @NonNull ImageView avatarImage, @NonNull TextView avatarText,
      @NonNull FrameLayout avatarWrap, @NonNull TextView bio, @NonNull TextView classPill,
      @NonNull ImageView coverImage, @NonNull FrameLayout coverWrap,
      @NonNull LinearLayout friendsCell, @NonNull TextView friendsNum, @NonNull TextView name,
      @NonNull TextView officialLabel, @NonNull View onlineDot,
      @NonNull HorizontalScrollView pillsScroll, @NonNull TextView postsNum,
      @NonNull TextView primaryBtn, @NonNull TextView schoolPill,
      @NonNull LinearLayout secondaryBtn, @NonNull TextView secondarySub,
      @NonNull TextView secondaryTitle, @NonNull LinearLayout statsCard,
      @NonNull View statsDivider, @NonNull TextView tabAbout, @NonNull TextView tabPosts,
      @NonNull TextView tabRewards, @NonNull LinearLayout tabs) {
    this.rootView = rootView;
    this.actions = actions;
    this.avatarImage = avatarImage;
    this.avatarText = avatarText;
    this.avatarWrap = avatarWrap;
    this.bio = bio;
    this.classPill = classPill;
    this.coverImage = coverImage;
    this.coverWrap = coverWrap;
    this.friendsCell = friendsCell;
    this.friendsNum = friendsNum;
    this.name = name;
    this.officialLabel = officialLabel;
    this.onlineDot = onlineDot;
    this.pillsScroll = pillsScroll;
    this.postsNum = postsNum;
    this.primaryBtn = primaryBtn;
    this.schoolPill = schoolPill;
    this.secondaryBtn = secondaryBtn;
    this.secondarySub = secondarySub;
    this.secondaryTitle = secondaryTitle;
    this.statsCard = statsCard;
    this.statsDivider = statsDivider;
    this.tabAbout = tabAbout;
    this.tabPosts = tabPosts;
    this.tabRewards = tabRewards;
    this.tabs = tabs;
  }

  /**
   * Returns the stored root narrowed to LinearLayout, the type that bind cast it to.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and false, giving a detached root with no parent-derived layout
   * params.
   */
  @NonNull
  public static ItemProfileHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed to false so that bind receives the layout root rather than the parent.
    // The parent is still passed so the inflater can build matching layout params.
    View root = inflater.inflate(R.layout.item_profile_header, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true; parent must then be non-null even though the
      // parameter allows null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileHeaderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup jumps past the constructor call with id still set to that view. For example,
    // if coverWrap is missing, the seven lookups from actions to coverImage succeed, id becomes
    // R.id.coverWrap, and friendsCell through tabs are never searched.
    missingId: {
      id = R.id.actions;
      // The generic lookup is cast to LinearLayout at this assignment. A view with this id but
      // another class throws ClassCastException instead of reaching the missing-id message.
      LinearLayout actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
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

      id = R.id.bio;
      TextView bio = ViewBindings.findChildViewById(rootView, id);
      if (bio == null) {
        break missingId;
      }

      id = R.id.classPill;
      TextView classPill = ViewBindings.findChildViewById(rootView, id);
      if (classPill == null) {
        break missingId;
      }

      id = R.id.coverImage;
      ImageView coverImage = ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.coverWrap;
      FrameLayout coverWrap = ViewBindings.findChildViewById(rootView, id);
      if (coverWrap == null) {
        break missingId;
      }

      id = R.id.friendsCell;
      LinearLayout friendsCell = ViewBindings.findChildViewById(rootView, id);
      if (friendsCell == null) {
        break missingId;
      }

      id = R.id.friendsNum;
      TextView friendsNum = ViewBindings.findChildViewById(rootView, id);
      if (friendsNum == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.officialLabel;
      TextView officialLabel = ViewBindings.findChildViewById(rootView, id);
      if (officialLabel == null) {
        break missingId;
      }

      id = R.id.onlineDot;
      // The only cast here is to View, so this lookup can fail only by returning null; the
      // statsDivider lookup below behaves the same way.
      View onlineDot = ViewBindings.findChildViewById(rootView, id);
      if (onlineDot == null) {
        break missingId;
      }

      id = R.id.pillsScroll;
      HorizontalScrollView pillsScroll = ViewBindings.findChildViewById(rootView, id);
      if (pillsScroll == null) {
        break missingId;
      }

      id = R.id.postsNum;
      TextView postsNum = ViewBindings.findChildViewById(rootView, id);
      if (postsNum == null) {
        break missingId;
      }

      id = R.id.primaryBtn;
      TextView primaryBtn = ViewBindings.findChildViewById(rootView, id);
      if (primaryBtn == null) {
        break missingId;
      }

      id = R.id.schoolPill;
      TextView schoolPill = ViewBindings.findChildViewById(rootView, id);
      if (schoolPill == null) {
        break missingId;
      }

      id = R.id.secondaryBtn;
      LinearLayout secondaryBtn = ViewBindings.findChildViewById(rootView, id);
      if (secondaryBtn == null) {
        break missingId;
      }

      id = R.id.secondarySub;
      TextView secondarySub = ViewBindings.findChildViewById(rootView, id);
      if (secondarySub == null) {
        break missingId;
      }

      id = R.id.secondaryTitle;
      TextView secondaryTitle = ViewBindings.findChildViewById(rootView, id);
      if (secondaryTitle == null) {
        break missingId;
      }

      id = R.id.statsCard;
      LinearLayout statsCard = ViewBindings.findChildViewById(rootView, id);
      if (statsCard == null) {
        break missingId;
      }

      id = R.id.statsDivider;
      View statsDivider = ViewBindings.findChildViewById(rootView, id);
      if (statsDivider == null) {
        break missingId;
      }

      id = R.id.tabAbout;
      TextView tabAbout = ViewBindings.findChildViewById(rootView, id);
      if (tabAbout == null) {
        break missingId;
      }

      id = R.id.tabPosts;
      TextView tabPosts = ViewBindings.findChildViewById(rootView, id);
      if (tabPosts == null) {
        break missingId;
      }

      id = R.id.tabRewards;
      TextView tabRewards = ViewBindings.findChildViewById(rootView, id);
      if (tabRewards == null) {
        break missingId;
      }

      id = R.id.tabs;
      LinearLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // Reached only when all twenty-six lookups are non-null. The root cast throws
      // ClassCastException if the layout's top view is not a LinearLayout.
      return new ItemProfileHeaderBinding((LinearLayout) rootView, actions, avatarImage, avatarText,
          avatarWrap, bio, classPill, coverImage, coverWrap, friendsCell, friendsNum, name,
          officialLabel, onlineDot, pillsScroll, postsNum, primaryBtn, schoolPill, secondaryBtn,
          secondarySub, secondaryTitle, statsCard, statsDivider, tabAbout, tabPosts, tabRewards,
          tabs);
    }
    // Converts the integer id to its full name, for example "com.velrotra.app:id/tabRewards". The
    // NullPointerException then names the layout entry to restore.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception ends bind, so callers never receive a partially filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
