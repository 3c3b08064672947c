/*
 * Connects the fragment_chat layout to typed view fields. inflate builds the view tree from the
 * layout resource and passes its root to bind. bind looks up eighteen child views by id, in
 * alphabetical order of their field names, and wraps them with the root in one immutable instance.
 * Binding is all or nothing: the first absent id stops the lookups and raises a
 * NullPointerException carrying that id's resource name. Callers reach the widgets only through
 * these final fields, after a successful inflate or bind.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

/**
 * Instances come only from inflate or bind, and every field is final and non-null once
 * construction succeeds.
 */
public final class FragmentChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final TextView groupsBadge;

  /**
   * Typed as plain View, so any widget class with this id passes the lookup; the same holds for
   * indGroups.
   */
  @NonNull
  public final View indChats;

  @NonNull
  public final View indGroups;

  /**
   * Declared as RecyclerView, so the element with id list must be a RecyclerView or a subclass for
   * the generic lookup to succeed.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView newChat;

  @NonNull
  public final LinearLayout normalBar;

  /**
   * Declared as EditText, so a plain TextView with id search would not satisfy the lookup.
   */
  @NonNull
  public final EditText search;

  @NonNull
  public final ImageView selBlock;

  @NonNull
  public final ImageView selClose;

  @NonNull
  public final TextView selCount;

  @NonNull
  public final ImageView selDelete;

  @NonNull
  public final LinearLayout selectBar;

  @NonNull
  public final LinearLayout tabChats;

  @NonNull
  public final TextView tabChatsText;

  @NonNull
  public final LinearLayout tabGroups;

  @NonNull
  public final TextView tabGroupsText;

  @NonNull
  public final LinearLayout tabRow;

  /**
   * Takes the root plus the eighteen views bind found, in the same order bind looks them up;
   * adding a view means changing this signature, the fields and bind together.
   */
  private FragmentChatBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull TextView groupsBadge, @NonNull View indChats, @NonNull View indGroups,
      @NonNull RecyclerView list, @NonNull TextView newChat, @NonNull LinearLayout normalBar,
      @NonNull EditText search, @NonNull ImageView selBlock, @NonNull ImageView selClose,
      @NonNull TextView selCount, @NonNull ImageView selDelete, @NonNull LinearLayout selectBar,
      @NonNull LinearLayout tabChats, @NonNull TextView tabChatsText,
      @NonNull LinearLayout tabGroups, @NonNull TextView tabGroupsText,
      @NonNull LinearLayout tabRow) {
    this.rootView = rootView;
    this.empty = empty;
    this.groupsBadge = groupsBadge;
    this.indChats = indChats;
    this.indGroups = indGroups;
    this.list = list;
    this.newChat = newChat;
    this.normalBar = normalBar;
    this.search = search;
    this.selBlock = selBlock;
    this.selClose = selClose;
    this.selCount = selCount;
    this.selDelete = selDelete;
    this.selectBar = selectBar;
    this.tabChats = tabChats;
    this.tabChatsText = tabChatsText;
    this.tabGroups = tabGroups;
    this.tabGroupsText = tabGroupsText;
    this.tabRow = tabRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout that bind cast from its argument.
    return rootView;
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false give a root with no container layout params that is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is never true here, so parent only supplies layout params. Attaching is done
    // separately, and a true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatBinding bind(@NonNull View rootView) {
    // Any lookup that fails leaves the block with the id of the missing view.
    int id;
    // findChildViewById searches below rootView, not rootView itself, so every one of the eighteen
    // ids must belong to a descendant.
    missingId: {
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.groupsBadge;
      TextView groupsBadge = ViewBindings.findChildViewById(rootView, id);
      if (groupsBadge == null) {
        break missingId;
      }

      id = R.id.indChats;
      // Each lookup's result is cast to the declared local type, so an element of an unexpected
      // class throws ClassCastException rather than breaking out.
      View indChats = ViewBindings.findChildViewById(rootView, id);
      if (indChats == null) {
        break missingId;
      }

      id = R.id.indGroups;
      View indGroups = ViewBindings.findChildViewById(rootView, id);
      if (indGroups == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.newChat;
      TextView newChat = ViewBindings.findChildViewById(rootView, id);
      if (newChat == null) {
        break missingId;
      }

      id = R.id.normalBar;
      LinearLayout normalBar = ViewBindings.findChildViewById(rootView, id);
      if (normalBar == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.selBlock;
      ImageView selBlock = ViewBindings.findChildViewById(rootView, id);
      if (selBlock == null) {
        break missingId;
      }

      id = R.id.selClose;
      ImageView selClose = ViewBindings.findChildViewById(rootView, id);
      if (selClose == null) {
        break missingId;
      }

      id = R.id.selCount;
      TextView selCount = ViewBindings.findChildViewById(rootView, id);
      if (selCount == null) {
        break missingId;
      }

      id = R.id.selDelete;
      ImageView selDelete = ViewBindings.findChildViewById(rootView, id);
      if (selDelete == null) {
        break missingId;
      }

      id = R.id.selectBar;
      LinearLayout selectBar = ViewBindings.findChildViewById(rootView, id);
      if (selectBar == null) {
        break missingId;
      }

      id = R.id.tabChats;
      LinearLayout tabChats = ViewBindings.findChildViewById(rootView, id);
      if (tabChats == null) {
        break missingId;
      }

      id = R.id.tabChatsText;
      TextView tabChatsText = ViewBindings.findChildViewById(rootView, id);
      if (tabChatsText == null) {
        break missingId;
      }

      id = R.id.tabGroups;
      LinearLayout tabGroups = ViewBindings.findChildViewById(rootView, id);
      if (tabGroups == null) {
        break missingId;
      }

      id = R.id.tabGroupsText;
      TextView tabGroupsText = ViewBindings.findChildViewById(rootView, id);
      if (tabGroupsText == null) {
        break missingId;
      }

      id = R.id.tabRow;
      LinearLayout tabRow = ViewBindings.findChildViewById(rootView, id);
      if (tabRow == null) {
        break missingId;
      }

      // The root cast runs only after every child is found, and throws ClassCastException if the
      // layout's root element is not a LinearLayout.
      return new FragmentChatBinding((LinearLayout) rootView, empty, groupsBadge, indChats,
          indGroups, list, newChat, normalBar, search, selBlock, selClose, selCount, selDelete,
          selectBar, tabChats, tabChatsText, tabGroups, tabGroupsText, tabRow);
    }
    // The saved id becomes a package:type/entry name. For example, if search and tabRow were both
    // absent, the message would name search, because it is looked up first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
