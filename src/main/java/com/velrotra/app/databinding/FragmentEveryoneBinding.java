/*
 * Connects the fragment_everyone layout to typed view fields. inflate builds the view tree from
 * the layout resource and passes its root to bind. bind looks up eleven child views by id and
 * takes a twelfth, root, directly from the root view itself. All of them are stored in one
 * immutable instance. A missing child stops binding with a NullPointerException that names its
 * resource, so every field of a returned instance is non-null.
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

public final class FragmentEveryoneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView campusBtn;

  @NonNull
  public final LinearLayout filterRow;

  @NonNull
  public final RecyclerView list;

  /**
   * A SwipeRefreshLayout found among the descendants, separate from the LinearLayout root.
   */
  @NonNull
  public final SwipeRefreshLayout refresh;

  /**
   * The same object as rootView, exposed publicly under the layout's own id; getRoot returns it
   * too.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final ImageView schoolsBtn;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final ImageView searchBtn;

  @NonNull
  public final TextView searchClose;

  /**
   * Declared as EditText, so the element with id searchInput must be an EditText or a subclass.
   */
  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout titleRow;

  /**
   * Takes the root plus the twelve views gathered in bind, in the order bind collects them.
   */
  private FragmentEveryoneBinding(@NonNull LinearLayout rootView, @NonNull TextView campusBtn,
      @NonNull LinearLayout filterRow, @NonNull RecyclerView list,
      @NonNull SwipeRefreshLayout refresh, @NonNull LinearLayout root,
      @NonNull ImageView schoolsBtn, @NonNull LinearLayout searchBar, @NonNull ImageView searchBtn,
      @NonNull TextView searchClose, @NonNull EditText searchInput, @NonNull TextView title,
      @NonNull LinearLayout titleRow) {
    this.rootView = rootView;
    this.campusBtn = campusBtn;
    this.filterRow = filterRow;
    this.list = list;
    this.refresh = refresh;
    this.root = root;
    this.schoolsBtn = schoolsBtn;
    this.searchBar = searchBar;
    this.searchBtn = searchBtn;
    this.searchClose = searchClose;
    this.searchInput = searchInput;
    this.title = title;
    this.titleRow = titleRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEveryoneBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false: the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEveryoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is never true, so parent only supplies layout params. A true attachToParent
    // with a null parent would fail at addView.
    View root = inflater.inflate(R.layout.fragment_everyone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEveryoneBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.campusBtn;
      TextView campusBtn = ViewBindings.findChildViewById(rootView, id);
      if (campusBtn == null) {
        break missingId;
      }

      id = R.id.filterRow;
      LinearLayout filterRow = ViewBindings.findChildViewById(rootView, id);
      if (filterRow == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      // findChildViewById searches only below rootView, so the view carrying the root id is taken
      // by casting rootView itself. No null check is needed, but a non-LinearLayout root throws
      // ClassCastException here.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.schoolsBtn;
      ImageView schoolsBtn = ViewBindings.findChildViewById(rootView, id);
      if (schoolsBtn == null) {
        break missingId;
      }

      id = R.id.searchBar;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.searchBtn;
      ImageView searchBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchBtn == null) {
        break missingId;
      }

      id = R.id.searchClose;
      TextView searchClose = ViewBindings.findChildViewById(rootView, id);
      if (searchClose == null) {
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

      id = R.id.titleRow;
      LinearLayout titleRow = ViewBindings.findChildViewById(rootView, id);
      if (titleRow == null) {
        break missingId;
      }

      // rootView is passed twice, once as the private root and once as the public root field, so
      // both refer to one object.
      return new FragmentEveryoneBinding((LinearLayout) rootView, campusBtn, filterRow, list,
          refresh, root, schoolsBtn, searchBar, searchBtn, searchClose, searchInput, title,
          titleRow);
    }
    // The first missing id in lookup order is reported; campusBtn is checked first and titleRow
    // last.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
