/*
 * Binds the splash layout to typed fields. inflate builds the tree from R.layout.activity_splash
 * and passes its root to bind. bind resolves eight descendant views, including two app-defined
 * view types, and wraps them with the root in an immutable holder. bind can also be called on a
 * tree inflated elsewhere. The root must be a FrameLayout and every ID must resolve to a view of
 * the declared type, or construction fails before any field is set.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.GlintView;
import com.velrotra.app.R;
import com.velrotra.app.SplashBackgroundView;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SplashBackgroundView background;

  @NonNull
  public final TextView byText;

  @NonNull
  public final GlintView glint;

  @NonNull
  public final LinearLayout logoGroup;

  @NonNull
  public final FrameLayout logoTile;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView tagline;

  @NonNull
  public final TextView wordmark;

  /**
   * The constructor is private, so instances come only from bind, which has already checked that
   * every argument is non-null.
   */
  private ActivitySplashBinding(@NonNull FrameLayout rootView,
      @NonNull SplashBackgroundView background, @NonNull TextView byText, @NonNull GlintView glint,
      @NonNull LinearLayout logoGroup, @NonNull FrameLayout logoTile, @NonNull TextView nameText,
      @NonNull TextView tagline, @NonNull TextView wordmark) {
    this.rootView = rootView;
    this.background = background;
    this.byText = byText;
    this.glint = glint;
    this.logoGroup = logoGroup;
    this.logoTile = logoTile;
    this.nameText = nameText;
    this.tagline = tagline;
    this.wordmark = wordmark;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params from it. Attaching happens
    // separately through addView, which throws if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    int id;
    // A root that is not a ViewGroup makes every findChildViewById call return null, so background
    // would be reported missing first.
    missingId: {
      id = R.id.background;
      // The lookup is generic. A view with this ID but a different class fails with
      // ClassCastException on assignment, not with the missing-view error below.
      SplashBackgroundView background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.byText;
      TextView byText = ViewBindings.findChildViewById(rootView, id);
      if (byText == null) {
        break missingId;
      }

      id = R.id.glint;
      GlintView glint = ViewBindings.findChildViewById(rootView, id);
      if (glint == null) {
        break missingId;
      }

      id = R.id.logoGroup;
      LinearLayout logoGroup = ViewBindings.findChildViewById(rootView, id);
      if (logoGroup == null) {
        break missingId;
      }

      id = R.id.logoTile;
      FrameLayout logoTile = ViewBindings.findChildViewById(rootView, id);
      if (logoTile == null) {
        break missingId;
      }

      id = R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.tagline;
      TextView tagline = ViewBindings.findChildViewById(rootView, id);
      if (tagline == null) {
        break missingId;
      }

      id = R.id.wordmark;
      TextView wordmark = ViewBindings.findChildViewById(rootView, id);
      if (wordmark == null) {
        break missingId;
      }

      // Because of this cast, a root that is not a FrameLayout throws ClassCastException even
      // after all eight children have resolved.
      return new ActivitySplashBinding((FrameLayout) rootView, background, byText, glint, logoGroup,
          logoTile, nameText, tagline, wordmark);
    }
    // Resolves the last ID tried to its full resource name. The failure is raised as a
    // NullPointerException with that name appended.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
