/*
 * Binds the activity_forgot layout, rooted in a ScrollView, to sixteen typed view fields, among
 * them four EditTexts, status views and two LinearLayouts whose names carry Step. inflate creates
 * the tree and hands it to bind, and bind can also be called on a tree that already exists. bind
 * resolves the IDs one after another and builds the binding only when every view was found, so a
 * returned instance never holds a null field. A missing view is reported by its resource name in a
 * NullPointerException, and a root that is not a ScrollView fails at the cast.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class ActivityForgotBinding implements ViewBinding {
  /**
   * The outermost view of the layout; bind casts it to ScrollView, so a layout with a different
   * root type cannot be bound.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView fpBack;

  @NonNull
  public final ProgressBar fpButtonProgress;

  @NonNull
  public final LinearLayout fpButtonRoot;

  @NonNull
  public final TextView fpButtonText;

  @NonNull
  public final EditText fpCode;

  @NonNull
  public final EditText fpConfirmPassword;

  @NonNull
  public final EditText fpEmail;

  @NonNull
  public final EditText fpNewPassword;

  @NonNull
  public final TextView fpResend;

  @NonNull
  public final LinearLayout fpStatusBox;

  @NonNull
  public final ImageView fpStatusIcon;

  @NonNull
  public final TextView fpStatusText;

  @NonNull
  public final LinearLayout fpStepCode;

  @NonNull
  public final LinearLayout fpStepEmail;

  @NonNull
  public final TextView fpSubtitle;

  @NonNull
  public final TextView fpTitle;

  /**
   * Private so construction is funnelled through bind, which only passes views it has already
   * checked for null.
   */
  private ActivityForgotBinding(@NonNull ScrollView rootView, @NonNull TextView fpBack,
      @NonNull ProgressBar fpButtonProgress, @NonNull LinearLayout fpButtonRoot,
      @NonNull TextView fpButtonText, @NonNull EditText fpCode,
      @NonNull EditText fpConfirmPassword, @NonNull EditText fpEmail,
      @NonNull EditText fpNewPassword, @NonNull TextView fpResend,
      @NonNull LinearLayout fpStatusBox, @NonNull ImageView fpStatusIcon,
      @NonNull TextView fpStatusText, @NonNull LinearLayout fpStepCode,
      @NonNull LinearLayout fpStepEmail, @NonNull TextView fpSubtitle, @NonNull TextView fpTitle) {
    this.rootView = rootView;
    this.fpBack = fpBack;
    this.fpButtonProgress = fpButtonProgress;
    this.fpButtonRoot = fpButtonRoot;
    this.fpButtonText = fpButtonText;
    this.fpCode = fpCode;
    this.fpConfirmPassword = fpConfirmPassword;
    this.fpEmail = fpEmail;
    this.fpNewPassword = fpNewPassword;
    this.fpResend = fpResend;
    this.fpStatusBox = fpStatusBox;
    this.fpStatusIcon = fpStatusIcon;
    this.fpStatusText = fpStatusText;
    this.fpStepCode = fpStepCode;
    this.fpStepEmail = fpStepEmail;
    this.fpSubtitle = fpSubtitle;
    this.fpTitle = fpTitle;
  }

  /**
   * Hands back the ScrollView that bind received, not a copy or a child.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as inflating with a null parent and attachment off; the root's layout params are not
   * resolved against any container.
   */
  @NonNull
  public static ActivityForgotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityForgotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater; the parent only shapes the root's layout
    // params, and attachment happens through addView below, which requires a non-null parent when
    // the flag is true.
    View root = inflater.inflate(R.layout.activity_forgot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attachment, so a missing ID throws only after the view has already been
    // added to the parent.
    return bind(root);
  }

  /**
   * Works on a tree produced elsewhere, as long as every ID below exists somewhere under rootView
   * and rootView is a ScrollView.
   */
  @NonNull
  public static ActivityForgotBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block with id set to the view that was not found; since
    // the lookups run in a fixed order, only the earliest missing one is reported, for example
    // fpCode before fpResend.
    missingId: {
      id = R.id.fpBack;
      TextView fpBack = ViewBindings.findChildViewById(rootView, id);
      if (fpBack == null) {
        break missingId;
      }

      id = R.id.fpButtonProgress;
      ProgressBar fpButtonProgress = ViewBindings.findChildViewById(rootView, id);
      if (fpButtonProgress == null) {
        break missingId;
      }

      id = R.id.fpButtonRoot;
      LinearLayout fpButtonRoot = ViewBindings.findChildViewById(rootView, id);
      if (fpButtonRoot == null) {
        break missingId;
      }

      id = R.id.fpButtonText;
      TextView fpButtonText = ViewBindings.findChildViewById(rootView, id);
      if (fpButtonText == null) {
        break missingId;
      }

      id = R.id.fpCode;
      EditText fpCode = ViewBindings.findChildViewById(rootView, id);
      if (fpCode == null) {
        break missingId;
      }

      id = R.id.fpConfirmPassword;
      EditText fpConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (fpConfirmPassword == null) {
        break missingId;
      }

      id = R.id.fpEmail;
      EditText fpEmail = ViewBindings.findChildViewById(rootView, id);
      if (fpEmail == null) {
        break missingId;
      }

      id = R.id.fpNewPassword;
      EditText fpNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (fpNewPassword == null) {
        break missingId;
      }

      id = R.id.fpResend;
      TextView fpResend = ViewBindings.findChildViewById(rootView, id);
      if (fpResend == null) {
        break missingId;
      }

      id = R.id.fpStatusBox;
      LinearLayout fpStatusBox = ViewBindings.findChildViewById(rootView, id);
      if (fpStatusBox == null) {
        break missingId;
      }

      id = R.id.fpStatusIcon;
      ImageView fpStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (fpStatusIcon == null) {
        break missingId;
      }

      id = R.id.fpStatusText;
      TextView fpStatusText = ViewBindings.findChildViewById(rootView, id);
      if (fpStatusText == null) {
        break missingId;
      }

      id = R.id.fpStepCode;
      LinearLayout fpStepCode = ViewBindings.findChildViewById(rootView, id);
      if (fpStepCode == null) {
        break missingId;
      }

      id = R.id.fpStepEmail;
      LinearLayout fpStepEmail = ViewBindings.findChildViewById(rootView, id);
      if (fpStepEmail == null) {
        break missingId;
      }

      id = R.id.fpSubtitle;
      TextView fpSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (fpSubtitle == null) {
        break missingId;
      }

      id = R.id.fpTitle;
      TextView fpTitle = ViewBindings.findChildViewById(rootView, id);
      if (fpTitle == null) {
        break missingId;
      }

      // Only reachable after all sixteen lookups returned non-null views.
      return new ActivityForgotBinding((ScrollView) rootView, fpBack, fpButtonProgress,
          fpButtonRoot, fpButtonText, fpCode, fpConfirmPassword, fpEmail, fpNewPassword, fpResend,
          fpStatusBox, fpStatusIcon, fpStatusText, fpStepCode, fpStepEmail, fpSubtitle, fpTitle);
    }
    // Turns the numeric ID into its package:id/name form so the exception message names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
