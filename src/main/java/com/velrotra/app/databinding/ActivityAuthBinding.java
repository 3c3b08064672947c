/*
 * Binds the views of the activity_auth layout to typed final fields, so callers can reach forty of
 * its child views without repeated lookups. A caller either hands an inflater to inflate, which
 * builds the layout and passes its root to bind, or calls bind directly on a root that is already
 * inflated. bind looks up each required ID beneath that root in a fixed order. Only when every
 * lookup succeeds does it pass the views, with the root cast to ScrollView, to the private
 * constructor, which stores them. The first lookup that comes back null stops the process with a
 * NullPointerException naming that ID, so a binding that is returned never holds a null view.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

/**
 * Instances are immutable: every field is final and assigned once in the constructor, which only
 * bind calls. A new layout inflation therefore needs a new binding, and an old one keeps pointing
 * at the views it was built from.
 */
public final class ActivityAuthBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as ScrollView because bind casts the root
   * to that class before constructing.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The public view fields can be non-null because bind refuses to construct a binding until its
   * lookup for each one has returned a view.
   */
  @NonNull
  public final ProgressBar siButtonProgress;

  @NonNull
  public final LinearLayout siButtonRoot;

  @NonNull
  public final TextView siButtonText;

  @NonNull
  public final EditText siEmail;

  @NonNull
  public final TextView siForgot;

  @NonNull
  public final EditText siPassword;

  @NonNull
  public final ImageButton siPasswordToggle;

  @NonNull
  public final LinearLayout siStatusBox;

  @NonNull
  public final ImageView siStatusIcon;

  @NonNull
  public final TextView siStatusText;

  @NonNull
  public final TextView siSwitchToSignUp;

  @NonNull
  public final LinearLayout signInForm;

  @NonNull
  public final LinearLayout signUpForm;

  @NonNull
  public final CheckBox suAgree;

  @NonNull
  public final TextView suBack;

  @NonNull
  public final ProgressBar suButtonProgress;

  @NonNull
  public final LinearLayout suButtonRoot;

  @NonNull
  public final TextView suButtonText;

  @NonNull
  public final EditText suClass;

  /**
   * This is the only Spinner here; the binding just holds the reference and sets no adapter or
   * selection, so its entries come from the layout or from the caller.
   */
  @NonNull
  public final Spinner suCountry;

  @NonNull
  public final EditText suDob;

  @NonNull
  public final EditText suEmail;

  @NonNull
  public final EditText suFirstName;

  @NonNull
  public final TextView suLegalText;

  @NonNull
  public final EditText suPassword;

  @NonNull
  public final ImageButton suPasswordToggle;

  @NonNull
  public final EditText suReferral;

  @NonNull
  public final EditText suSchool;

  @NonNull
  public final LinearLayout suStatusBox;

  @NonNull
  public final ImageView suStatusIcon;

  @NonNull
  public final TextView suStatusText;

  @NonNull
  public final LinearLayout suStep1;

  @NonNull
  public final LinearLayout suStep2;

  @NonNull
  public final TextView suStepLabel;

  @NonNull
  public final EditText suSurname;

  @NonNull
  public final TextView suSwitchToSignIn;

  @NonNull
  public final TextView suTypeSecondary;

  @NonNull
  public final TextView suTypeTertiary;

  @NonNull
  public final TextView tabIn;

  @NonNull
  public final TextView tabUp;

  private ActivityAuthBinding(@NonNull ScrollView rootView, @NonNull ProgressBar siButtonProgress,
      @NonNull LinearLayout siButtonRoot, @NonNull TextView siButtonText,
      @NonNull EditText siEmail, @NonNull TextView siForgot, @NonNull EditText siPassword,
      @NonNull ImageButton siPasswordToggle, @NonNull LinearLayout siStatusBox,
      @NonNull ImageView siStatusIcon, @NonNull TextView siStatusText,
      @NonNull TextView siSwitchToSignUp, @NonNull LinearLayout signInForm,
      @NonNull LinearLayout signUpForm, @NonNull CheckBox suAgree, @NonNull TextView suBack,
      @NonNull ProgressBar suButtonProgress, @NonNull LinearLayout suButtonRoot,
      @NonNull TextView suButtonText, @NonNull EditText suClass, @NonNull Spinner suCountry,
      @NonNull EditText suDob, @NonNull EditText suEmail, @NonNull EditText suFirstName,
      @NonNull TextView suLegalText, @NonNull EditText suPassword,
      @NonNull ImageButton suPasswordToggle, @NonNull EditText suReferral,
      @NonNull EditText suSchool, @NonNull LinearLayout suStatusBox,
      @NonNull ImageView suStatusIcon, @NonNull TextView suStatusText,
      @NonNull LinearLayout suStep1, @NonNull LinearLayout suStep2, @NonNull TextView suStepLabel,
      @NonNull EditText suSurname, @NonNull TextView suSwitchToSignIn,
      @NonNull TextView suTypeSecondary, @NonNull TextView suTypeTertiary, @NonNull TextView tabIn,
      @NonNull TextView tabUp) {
    // No null checks are repeated here, since bind has already tested every argument except the
    // root, which it received as non-null.
    this.rootView = rootView;
    this.siButtonProgress = siButtonProgress;
    this.siButtonRoot = siButtonRoot;
    this.siButtonText = siButtonText;
    this.siEmail = siEmail;
    this.siForgot = siForgot;
    this.siPassword = siPassword;
    this.siPasswordToggle = siPasswordToggle;
    this.siStatusBox = siStatusBox;
    this.siStatusIcon = siStatusIcon;
    this.siStatusText = siStatusText;
    this.siSwitchToSignUp = siSwitchToSignUp;
    this.signInForm = signInForm;
    this.signUpForm = signUpForm;
    this.suAgree = suAgree;
    this.suBack = suBack;
    this.suButtonProgress = suButtonProgress;
    this.suButtonRoot = suButtonRoot;
    this.suButtonText = suButtonText;
    this.suClass = suClass;
    this.suCountry = suCountry;
    this.suDob = suDob;
    this.suEmail = suEmail;
    this.suFirstName = suFirstName;
    this.suLegalText = suLegalText;
    this.suPassword = suPassword;
    this.suPasswordToggle = suPasswordToggle;
    this.suReferral = suReferral;
    this.suSchool = suSchool;
    this.suStatusBox = suStatusBox;
    this.suStatusIcon = suStatusIcon;
    this.suStatusText = suStatusText;
    this.suStep1 = suStep1;
    this.suStep2 = suStep2;
    this.suStepLabel = suStepLabel;
    this.suSurname = suSurname;
    this.suSwitchToSignIn = suSwitchToSignIn;
    this.suTypeSecondary = suTypeSecondary;
    this.suTypeTertiary = suTypeTertiary;
    this.tabIn = tabIn;
    this.tabUp = tabUp;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same top-level view that bind received, and that inflate produced, so callers
    // place this view on screen and then use the fields to reach its children.
    return rootView;
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument form with no parent and no attaching, so the root gets no
    // layout params from any container until a caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false even when attaching makes LayoutInflater return the layout's own root rather
    // than the parent, which is what bind needs. Passing the parent still lets the root's layout
    // attributes be resolved against it.
    View root = inflater.inflate(R.layout.activity_auth, parent, false);
    // When attachToParent is true, a parent must be supplied, because addView is called on it. The
    // root is appended after any children the parent already has.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding after attaching means a layout missing a required ID still ends up in the parent
    // before bind throws.
    return bind(root);
  }

  @NonNull
  public static ActivityAuthBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one aborts with its ID.
    int id;
    // The labeled block lets any failed lookup jump straight to the error code after it. Control
    // leaves the block only through a break, because its last statement returns.
    missingId: {
      id = R.id.siButtonProgress;
      // ViewBindings.findChildViewById searches beneath the given root, and the generic return is
      // inferred as ProgressBar here. If the view found under that ID has another class, the
      // assignment throws ClassCastException rather than returning null.
      ProgressBar siButtonProgress = ViewBindings.findChildViewById(rootView, id);
      if (siButtonProgress == null) {
        break missingId;
      }

      id = R.id.siButtonRoot;
      LinearLayout siButtonRoot = ViewBindings.findChildViewById(rootView, id);
      if (siButtonRoot == null) {
        break missingId;
      }

      id = R.id.siButtonText;
      TextView siButtonText = ViewBindings.findChildViewById(rootView, id);
      if (siButtonText == null) {
        break missingId;
      }

      // Trace: if the layout lacks siEmail, the three lookups above succeed, id is set to
      // R.id.siEmail, the lookup returns null, and the break skips every later lookup and the
      // return.
      id = R.id.siEmail;
      EditText siEmail = ViewBindings.findChildViewById(rootView, id);
      if (siEmail == null) {
        break missingId;
      }

      id = R.id.siForgot;
      TextView siForgot = ViewBindings.findChildViewById(rootView, id);
      if (siForgot == null) {
        break missingId;
      }

      id = R.id.siPassword;
      EditText siPassword = ViewBindings.findChildViewById(rootView, id);
      if (siPassword == null) {
        break missingId;
      }

      id = R.id.siPasswordToggle;
      ImageButton siPasswordToggle = ViewBindings.findChildViewById(rootView, id);
      if (siPasswordToggle == null) {
        break missingId;
      }

      id = R.id.siStatusBox;
      LinearLayout siStatusBox = ViewBindings.findChildViewById(rootView, id);
      if (siStatusBox == null) {
        break missingId;
      }

      id = R.id.siStatusIcon;
      ImageView siStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (siStatusIcon == null) {
        break missingId;
      }

      id = R.id.siStatusText;
      TextView siStatusText = ViewBindings.findChildViewById(rootView, id);
      if (siStatusText == null) {
        break missingId;
      }

      id = R.id.siSwitchToSignUp;
      TextView siSwitchToSignUp = ViewBindings.findChildViewById(rootView, id);
      if (siSwitchToSignUp == null) {
        break missingId;
      }

      id = R.id.signInForm;
      LinearLayout signInForm = ViewBindings.findChildViewById(rootView, id);
      if (signInForm == null) {
        break missingId;
      }

      id = R.id.signUpForm;
      LinearLayout signUpForm = ViewBindings.findChildViewById(rootView, id);
      if (signUpForm == null) {
        break missingId;
      }

      id = R.id.suAgree;
      CheckBox suAgree = ViewBindings.findChildViewById(rootView, id);
      if (suAgree == null) {
        break missingId;
      }

      id = R.id.suBack;
      TextView suBack = ViewBindings.findChildViewById(rootView, id);
      if (suBack == null) {
        break missingId;
      }

      id = R.id.suButtonProgress;
      ProgressBar suButtonProgress = ViewBindings.findChildViewById(rootView, id);
      if (suButtonProgress == null) {
        break missingId;
      }

      id = R.id.suButtonRoot;
      LinearLayout suButtonRoot = ViewBindings.findChildViewById(rootView, id);
      if (suButtonRoot == null) {
        break missingId;
      }

      id = R.id.suButtonText;
      TextView suButtonText = ViewBindings.findChildViewById(rootView, id);
      if (suButtonText == null) {
        break missingId;
      }

      id = R.id.suClass;
      EditText suClass = ViewBindings.findChildViewById(rootView, id);
      if (suClass == null) {
        break missingId;
      }

      // The order of the lookups only decides which ID is reported when several are missing. The
      // first one in this sequence wins, for example suClass before suCountry.
      id = R.id.suCountry;
      Spinner suCountry = ViewBindings.findChildViewById(rootView, id);
      if (suCountry == null) {
        break missingId;
      }

      id = R.id.suDob;
      EditText suDob = ViewBindings.findChildViewById(rootView, id);
      if (suDob == null) {
        break missingId;
      }

      id = R.id.suEmail;
      EditText suEmail = ViewBindings.findChildViewById(rootView, id);
      if (suEmail == null) {
        break missingId;
      }

      id = R.id.suFirstName;
      EditText suFirstName = ViewBindings.findChildViewById(rootView, id);
      if (suFirstName == null) {
        break missingId;
      }

      id = R.id.suLegalText;
      TextView suLegalText = ViewBindings.findChildViewById(rootView, id);
      if (suLegalText == null) {
        break missingId;
      }

      id = R.id.suPassword;
      EditText suPassword = ViewBindings.findChildViewById(rootView, id);
      if (suPassword == null) {
        break missingId;
      }

      id = R.id.suPasswordToggle;
      ImageButton suPasswordToggle = ViewBindings.findChildViewById(rootView, id);
      if (suPasswordToggle == null) {
        break missingId;
      }

      id = R.id.suReferral;
      EditText suReferral = ViewBindings.findChildViewById(rootView, id);
      if (suReferral == null) {
        break missingId;
      }

      id = R.id.suSchool;
      EditText suSchool = ViewBindings.findChildViewById(rootView, id);
      if (suSchool == null) {
        break missingId;
      }

      id = R.id.suStatusBox;
      LinearLayout suStatusBox = ViewBindings.findChildViewById(rootView, id);
      if (suStatusBox == null) {
        break missingId;
      }

      id = R.id.suStatusIcon;
      ImageView suStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (suStatusIcon == null) {
        break missingId;
      }

      id = R.id.suStatusText;
      TextView suStatusText = ViewBindings.findChildViewById(rootView, id);
      if (suStatusText == null) {
        break missingId;
      }

      id = R.id.suStep1;
      LinearLayout suStep1 = ViewBindings.findChildViewById(rootView, id);
      if (suStep1 == null) {
        break missingId;
      }

      id = R.id.suStep2;
      LinearLayout suStep2 = ViewBindings.findChildViewById(rootView, id);
      if (suStep2 == null) {
        break missingId;
      }

      id = R.id.suStepLabel;
      TextView suStepLabel = ViewBindings.findChildViewById(rootView, id);
      if (suStepLabel == null) {
        break missingId;
      }

      id = R.id.suSurname;
      EditText suSurname = ViewBindings.findChildViewById(rootView, id);
      if (suSurname == null) {
        break missingId;
      }

      id = R.id.suSwitchToSignIn;
      TextView suSwitchToSignIn = ViewBindings.findChildViewById(rootView, id);
      if (suSwitchToSignIn == null) {
        break missingId;
      }

      id = R.id.suTypeSecondary;
      TextView suTypeSecondary = ViewBindings.findChildViewById(rootView, id);
      if (suTypeSecondary == null) {
        break missingId;
      }

      id = R.id.suTypeTertiary;
      TextView suTypeTertiary = ViewBindings.findChildViewById(rootView, id);
      if (suTypeTertiary == null) {
        break missingId;
      }

      id = R.id.tabIn;
      TextView tabIn = ViewBindings.findChildViewById(rootView, id);
      if (tabIn == null) {
        break missingId;
      }

      // This is the last required lookup; once it passes, every local above is known to be
      // non-null.
      id = R.id.tabUp;
      TextView tabUp = ViewBindings.findChildViewById(rootView, id);
      if (tabUp == null) {
        break missingId;
      }

      // The root must itself be a ScrollView, or this cast throws ClassCastException even though
      // every child lookup passed. Arguments follow the constructor's parameter order exactly, so
      // adding a view means changing the field list, the constructor and this call together.
      return new ActivityAuthBinding((ScrollView) rootView, siButtonProgress, siButtonRoot,
          siButtonText, siEmail, siForgot, siPassword, siPasswordToggle, siStatusBox, siStatusIcon,
          siStatusText, siSwitchToSignUp, signInForm, signUpForm, suAgree, suBack,
          suButtonProgress, suButtonRoot, suButtonText, suClass, suCountry, suDob, suEmail,
          suFirstName, suLegalText, suPassword, suPasswordToggle, suReferral, suSchool, suStatusBox,
          suStatusIcon, suStatusText, suStep1, suStep2, suStepLabel, suSurname, suSwitchToSignIn,
          suTypeSecondary, suTypeTertiary, tabIn, tabUp);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its full resource
    // name in package:type/entry form, for example one ending in id/siEmail, so the message
    // identifies the view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than returning null, so callers never receive a
    // partial binding. Code that inflates a layout variant lacking any of these IDs will fail
    // here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
