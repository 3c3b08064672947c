/*
 * Connects the fragment_posts layout to typed view fields. inflate builds the view tree from the
 * layout resource and passes its root to bind. bind looks up twelve child views by id, in
 * alphabetical order of their field names, and stores them with the LinearLayout root in one
 * immutable instance. The first id that cannot be found ends binding with a NullPointerException
 * that names its resource, so a returned instance has every field set.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

public final class FragmentPostsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as LinearLayout, as is searchBtn, so the elements behind these ids must be LinearLayouts
   * or subclasses.
   */
  @NonNull
  public final LinearLayout createBtn;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout filters;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final LinearLayout newPill;

  @NonNull
  public final ImageView newPillClose;

  @NonNull
  public final TextView newPillText;

  /**
   * A SwipeRefreshLayout found below the root, unlike the root itself, which is a LinearLayout.
   */
  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final LinearLayout searchBtn;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TextView title;

  /**
   * Takes the root plus the twelve views bind found, in the same order as the lookups.
   */
  private FragmentPostsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout createBtn,
      @NonNull TextView empty, @NonNull LinearLayout filters, @NonNull RecyclerView list,
      @NonNull LinearLayout loading, @NonNull LinearLayout newPill,
      @NonNull ImageView newPillClose, @NonNull TextView newPillText,
      @NonNull SwipeRefreshLayout refresh, @NonNull LinearLayout searchBtn,
      @NonNull EditText searchInput, @NonNull TextView title) {
    this.rootView = rootView;
    this.createBtn = createBtn;
    this.empty = empty;
    this.filters = filters;
    this.list = list;
    this.loading = loading;
    this.newPill = newPill;
    this.newPillClose = newPillClose;
    this.newPillText = newPillText;
    this.refresh = refresh;
    this.searchBtn = searchBtn;
    this.searchInput = searchInput;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPostsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPostsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so parent only supplies layout params. A true attachToParent
    // needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.fragment_posts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPostsBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.createBtn;
      LinearLayout createBtn = ViewBindings.findChildViewById(rootView, id);
      if (createBtn == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.filters;
      LinearLayout filters = ViewBindings.findChildViewById(rootView, id);
      if (filters == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.newPill;
      LinearLayout newPill = ViewBindings.findChildViewById(rootView, id);
      if (newPill == null) {
        break missingId;
      }

      id = R.id.newPillClose;
      ImageView newPillClose = ViewBindings.findChildViewById(rootView, id);
      if (newPillClose == null) {
        break missingId;
      }

      id = R.id.newPillText;
      TextView newPillText = ViewBindings.findChildViewById(rootView, id);
      if (newPillText == null) {
        break missingId;
      }

      id = R.id.refresh;
      // As with every lookup here, a result of another class throws ClassCastException instead of
      // breaking out of the block.
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.searchBtn;
      LinearLayout searchBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchBtn == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root cast runs only after all twelve lookups succeed, and needs the layout's root
      // element to be a LinearLayout.
      return new FragmentPostsBinding((LinearLayout) rootView, createBtn, empty, filters, list,
          loading, newPill, newPillClose, newPillText, refresh, searchBtn, searchInput, title);
    }
    // The saved id becomes a package:type/entry name. For example, if both newPill and title were
    // missing, newPill would be reported because it is checked earlier.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
