/*
 * Wraps one inflated profile-header layout, whose root is a LinearLayout, and exposes its child
 * views as final, non-null fields so callers need no findViewById calls. Both inflate overloads
 * build the view tree from R.layout.item_my_profile_header and hand it to bind. bind resolves each
 * child by its R.id and is the only caller of the private constructor. bind can also be called
 * directly on a view tree that was inflated elsewhere. A binding only holds references and keeps
 * no other state, so its fields can be used as soon as it is returned.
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

/**
 * Instances are immutable holders: every field is final and set once, so binding a different view
 * tree needs a new instance from bind.
 */
public final class ItemMyProfileHeaderBinding implements ViewBinding {
  /**
   * The layout's root view stays private and is exposed through getRoot; bind casts it to
   * LinearLayout, so a root of any other type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field below is a descendant of the root that bind found with the R.id of the
   * same name; none is ever null, because bind throws before constructing if any lookup fails.
   */
  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final TextView avatarText;

  @NonNull
  public final FrameLayout avatarWrap;

  @NonNull
  public final TextView bio;

  @NonNull
  public final TextView coverEmpty;

  @NonNull
  public final ImageView coverImage;

  @NonNull
  public final FrameLayout coverWrap;

  @NonNull
  public final LinearLayout creatorStats;

  @NonNull
  public final TextView email;

  @NonNull
  public final LinearLayout graduateBanner;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView notifBtn;

  @NonNull
  public final TextView p1Label;

  @NonNull
  public final TextView p1Value;

  @NonNull
  public final TextView p2Label;

  @NonNull
  public final TextView p2Value;

  @NonNull
  public final TextView p3Label;

  @NonNull
  public final TextView p3Value;

  @NonNull
  public final LinearLayout referralCard;

  @NonNull
  public final TextView referralCode;

  @NonNull
  public final TextView referralCopy;

  @NonNull
  public final ImageView savedBtn;

  @NonNull
  public final TextView schoolTypeBadge;

  @NonNull
  public final ImageView settingsBtn;

  @NonNull
  public final TextView statFollowers;

  @NonNull
  public final LinearLayout statFollowersBtn;

  @NonNull
  public final TextView statFollowing;

  @NonNull
  public final LinearLayout statFollowingBtn;

  @NonNull
  public final TextView statLikes;

  @NonNull
  public final LinearLayout statLikesBtn;

  @NonNull
  public final LinearLayout statRow;

  @NonNull
  public final TextView statVideos;

  @NonNull
  public final TextView subPosts;

  @NonNull
  public final TextView subVideos;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final LinearLayout upgradeBanner;

  @NonNull
  public final ImageView walletBtn;

  /**
   * Private, so every instance comes from bind, which guarantees all arguments are non-null. The
   * parameter order must match the argument list in bind exactly, because many parameters share a
   * type and a swapped pair would still compile.
   */
  private ItemMyProfileHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView avatarImage, @NonNull TextView avatarText,
      @NonNull FrameLayout avatarWrap, @NonNull TextView bio, @NonNull TextView coverEmpty,
      @NonNull ImageView coverImage, @NonNull FrameLayout coverWrap,
      @NonNull LinearLayout creatorStats, @NonNull TextView email,
      @NonNull LinearLayout graduateBanner, @NonNull TextView name, @NonNull ImageView notifBtn,
      @NonNull TextView p1Label, @NonNull TextView p1Value, @NonNull TextView p2Label,
      @NonNull TextView p2Value, @NonNull TextView p3Label, @NonNull TextView p3Value,
      @NonNull LinearLayout referralCard, @NonNull TextView referralCode,
      @NonNull TextView referralCopy, @NonNull ImageView savedBtn,
      @NonNull TextView schoolTypeBadge, @NonNull ImageView settingsBtn,
      @NonNull TextView statFollowers, @NonNull LinearLayout statFollowersBtn,
      @NonNull TextView statFollowing, @NonNull LinearLayout statFollowingBtn,
      @NonNull TextView statLikes, @NonNull LinearLayout statLikesBtn,
      @NonNull LinearLayout statRow, @NonNull TextView statVideos, @NonNull TextView subPosts,
      @NonNull TextView subVideos, @NonNull LinearLayout topBar,
      @NonNull LinearLayout upgradeBanner, @NonNull ImageView walletBtn) {
    // Plain assignments only; no view is touched, so construction has no side effects on the tree.
    this.rootView = rootView;
    this.avatarImage = avatarImage;
    this.avatarText = avatarText;
    this.avatarWrap = avatarWrap;
    this.bio = bio;
    this.coverEmpty = coverEmpty;
    this.coverImage = coverImage;
    this.coverWrap = coverWrap;
    this.creatorStats = creatorStats;
    this.email = email;
    this.graduateBanner = graduateBanner;
    this.name = name;
    this.notifBtn = notifBtn;
    this.p1Label = p1Label;
    this.p1Value = p1Value;
    this.p2Label = p2Label;
    this.p2Value = p2Value;
    this.p3Label = p3Label;
    this.p3Value = p3Value;
    this.referralCard = referralCard;
    this.referralCode = referralCode;
    this.referralCopy = referralCopy;
    this.savedBtn = savedBtn;
    this.schoolTypeBadge = schoolTypeBadge;
    this.settingsBtn = settingsBtn;
    this.statFollowers = statFollowers;
    this.statFollowersBtn = statFollowersBtn;
    this.statFollowing = statFollowing;
    this.statFollowingBtn = statFollowingBtn;
    this.statLikes = statLikes;
    this.statLikesBtn = statLikesBtn;
    this.statRow = statRow;
    this.statVideos = statVideos;
    this.subPosts = subPosts;
    this.subVideos = subVideos;
    this.topBar = topBar;
    this.upgradeBanner = upgradeBanner;
    this.walletBtn = walletBtn;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers can use layout-specific API
   * without a cast; the same instance is returned on every call.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false, so the root's layout_ attributes from
   * the XML are not resolved against any container.
   */
  @NonNull
  public static ItemMyProfileHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes parent to the inflater with attachToRoot false, so the root gets layout params
   * generated for that parent and the inflater returns the root itself rather than the parent,
   * which is what bind needs.
   */
  @NonNull
  public static ItemMyProfileHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_my_profile_header, parent, false);
    // The view is added manually only when asked; a true attachToParent needs a non-null parent,
    // since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind checks the freshly inflated tree, so a layout that lacks any expected id throws here
    // instead of returning.
    return bind(root);
  }

  /**
   * Stores the current id in a shared local before each lookup, so when a lookup returns null, the
   * break out of the labelled block leaves that id ready for the error message. No object is built
   * on failure, so a partially bound binding is never returned.
   */
  @NonNull
  public static ItemMyProfileHeaderBinding bind(@NonNull View rootView) {
    // Looks up every required child; the first one missing is reported by its resource name.
    int id;
    // Labelled block used as a forward jump: normal completion ends at the return inside it, so
    // the code after the block runs only after a break.
    missingId: {
      // Lookups follow the order of the field names; if both bio and email were absent, bio is
      // checked first and is the one reported.
      id = R.id.avatarImage;
      // findChildViewById searches the root's children and their subtrees, not the root itself, so
      // an id set on the root view would not be found.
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

      id = R.id.coverEmpty;
      TextView coverEmpty = ViewBindings.findChildViewById(rootView, id);
      if (coverEmpty == null) {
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

      id = R.id.creatorStats;
      LinearLayout creatorStats = ViewBindings.findChildViewById(rootView, id);
      if (creatorStats == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.graduateBanner;
      LinearLayout graduateBanner = ViewBindings.findChildViewById(rootView, id);
      if (graduateBanner == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.notifBtn;
      ImageView notifBtn = ViewBindings.findChildViewById(rootView, id);
      if (notifBtn == null) {
        break missingId;
      }

      id = R.id.p1Label;
      TextView p1Label = ViewBindings.findChildViewById(rootView, id);
      if (p1Label == null) {
        break missingId;
      }

      id = R.id.p1Value;
      TextView p1Value = ViewBindings.findChildViewById(rootView, id);
      if (p1Value == null) {
        break missingId;
      }

      id = R.id.p2Label;
      TextView p2Label = ViewBindings.findChildViewById(rootView, id);
      if (p2Label == null) {
        break missingId;
      }

      id = R.id.p2Value;
      TextView p2Value = ViewBindings.findChildViewById(rootView, id);
      if (p2Value == null) {
        break missingId;
      }

      id = R.id.p3Label;
      TextView p3Label = ViewBindings.findChildViewById(rootView, id);
      if (p3Label == null) {
        break missingId;
      }

      id = R.id.p3Value;
      TextView p3Value = ViewBindings.findChildViewById(rootView, id);
      if (p3Value == null) {
        break missingId;
      }

      id = R.id.referralCard;
      LinearLayout referralCard = ViewBindings.findChildViewById(rootView, id);
      if (referralCard == null) {
        break missingId;
      }

      id = R.id.referralCode;
      TextView referralCode = ViewBindings.findChildViewById(rootView, id);
      if (referralCode == null) {
        break missingId;
      }

      id = R.id.referralCopy;
      TextView referralCopy = ViewBindings.findChildViewById(rootView, id);
      if (referralCopy == null) {
        break missingId;
      }

      id = R.id.savedBtn;
      ImageView savedBtn = ViewBindings.findChildViewById(rootView, id);
      if (savedBtn == null) {
        break missingId;
      }

      id = R.id.schoolTypeBadge;
      TextView schoolTypeBadge = ViewBindings.findChildViewById(rootView, id);
      if (schoolTypeBadge == null) {
        break missingId;
      }

      id = R.id.settingsBtn;
      ImageView settingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (settingsBtn == null) {
        break missingId;
      }

      // statFollowers and statFollowersBtn are separate ids and both are required; a layout that
      // merges them into one view fails at whichever id is missing.
      id = R.id.statFollowers;
      TextView statFollowers = ViewBindings.findChildViewById(rootView, id);
      if (statFollowers == null) {
        break missingId;
      }

      id = R.id.statFollowersBtn;
      LinearLayout statFollowersBtn = ViewBindings.findChildViewById(rootView, id);
      if (statFollowersBtn == null) {
        break missingId;
      }

      id = R.id.statFollowing;
      TextView statFollowing = ViewBindings.findChildViewById(rootView, id);
      if (statFollowing == null) {
        break missingId;
      }

      id = R.id.statFollowingBtn;
      LinearLayout statFollowingBtn = ViewBindings.findChildViewById(rootView, id);
      if (statFollowingBtn == null) {
        break missingId;
      }

      id = R.id.statLikes;
      TextView statLikes = ViewBindings.findChildViewById(rootView, id);
      if (statLikes == null) {
        break missingId;
      }

      id = R.id.statLikesBtn;
      LinearLayout statLikesBtn = ViewBindings.findChildViewById(rootView, id);
      if (statLikesBtn == null) {
        break missingId;
      }

      id = R.id.statRow;
      LinearLayout statRow = ViewBindings.findChildViewById(rootView, id);
      if (statRow == null) {
        break missingId;
      }

      id = R.id.statVideos;
      TextView statVideos = ViewBindings.findChildViewById(rootView, id);
      if (statVideos == null) {
        break missingId;
      }

      id = R.id.subPosts;
      TextView subPosts = ViewBindings.findChildViewById(rootView, id);
      if (subPosts == null) {
        break missingId;
      }

      id = R.id.subVideos;
      TextView subVideos = ViewBindings.findChildViewById(rootView, id);
      if (subVideos == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.upgradeBanner;
      LinearLayout upgradeBanner = ViewBindings.findChildViewById(rootView, id);
      if (upgradeBanner == null) {
        break missingId;
      }

      // Last lookup; adding a view to the layout means adding a step here, a field, a constructor
      // parameter and an argument in the return below, all in matching positions.
      id = R.id.walletBtn;
      ImageView walletBtn = ViewBindings.findChildViewById(rootView, id);
      if (walletBtn == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast requires the layout root to be a
      // LinearLayout, matching the rootView field type.
      return new ItemMyProfileHeaderBinding((LinearLayout) rootView, avatarImage, avatarText,
          avatarWrap, bio, coverEmpty, coverImage, coverWrap, creatorStats, email, graduateBanner,
          name, notifBtn, p1Label, p1Value, p2Label, p2Value, p3Label, p3Value, referralCard,
          referralCode, referralCopy, savedBtn, schoolTypeBadge, settingsBtn, statFollowers,
          statFollowersBtn, statFollowing, statFollowingBtn, statLikes, statLikesBtn, statRow,
          statVideos, subPosts, subVideos, topBar, upgradeBanner, walletBtn);
    }
    // id still holds the value whose lookup failed, and getResourceName turns it into the full
    // package:type/entry form, for example com.velrotra.app:id/topBar, which is easier to trace
    // than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a binding with a missing
    // view; a layout variant that omits any of these ids fails here at bind time.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
