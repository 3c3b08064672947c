/*
 * Turns the activity_chat layout into one object whose public final fields hold its 38 child
 * views, so callers reach each view by field instead of looking it up by id. Either inflate
 * overload builds the view tree and then hands its root to bind; bind can also be called directly
 * on a tree that is already inflated. bind looks up every id in a fixed order, and the first id
 * that is absent ends the work with an exception naming that id. The root must be a LinearLayout.
 * After construction the object only holds references and keeps no other state.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

/**
 * Instances come only from bind, through the private constructor, so a caller never holds a
 * binding with a null field.
 */
public final class ActivityChatBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as LinearLayout rather than
   * the plain View that the ViewBinding interface promises.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView acceptBtn;

  @NonNull
  public final ImageView attachBtn;

  @NonNull
  public final HorizontalScrollView attachTray;

  /**
   * This avatar is a TextView, while avatarImage is the ImageView; both ids are bound separately
   * and both are required.
   */
  @NonNull
  public final TextView avatar;

  @NonNull
  public final FrameLayout avatarFrame;

  @NonNull
  public final ImageView avatarImage;

  /**
   * In this layout back is a TextView, whereas the comments binding declares a field of the same
   * name as an ImageView, so code shared between screens cannot assume one type.
   */
  @NonNull
  public final TextView back;

  @NonNull
  public final LinearLayout contextBar;

  @NonNull
  public final TextView contextClose;

  @NonNull
  public final TextView contextText;

  @NonNull
  public final TextView contextTitle;

  @NonNull
  public final TextView declineBtn;

  @NonNull
  public final TextView empty;

  @NonNull
  public final EditText input;

  @NonNull
  public final LinearLayout inputRow;

  @NonNull
  public final ImageView menu;

  /**
   * The only RecyclerView in this layout; its adapter and layout manager are not set here and must
   * be supplied by the caller.
   */
  @NonNull
  public final RecyclerView messages;

  @NonNull
  public final ImageView micBtn;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView notice;

  @NonNull
  public final TextView noticeAction;

  @NonNull
  public final LinearLayout noticeRow;

  @NonNull
  public final LinearLayout recordBar;

  @NonNull
  public final TextView recordCancel;

  @NonNull
  public final ImageView recordSend;

  @NonNull
  public final TextView recordTimer;

  @NonNull
  public final LinearLayout requestBanner;

  @NonNull
  public final TextView requestText;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final ImageView searchClose;

  @NonNull
  public final TextView searchCount;

  @NonNull
  public final ImageView searchDown;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final ImageView searchUp;

  @NonNull
  public final ImageView send;

  @NonNull
  public final TextView status;

  @NonNull
  public final LinearLayout trayItems;

  @NonNull
  public final ProgressBar uploadBar;

  private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull TextView acceptBtn,
      @NonNull ImageView attachBtn, @NonNull HorizontalScrollView attachTray,
      @NonNull TextView avatar, @NonNull FrameLayout avatarFrame, @NonNull ImageView avatarImage,
      @NonNull TextView back, @NonNull LinearLayout contextBar, @NonNull TextView contextClose,
      @NonNull TextView contextText, @NonNull TextView contextTitle, @NonNull TextView declineBtn,
      @NonNull TextView empty, @NonNull EditText input, @NonNull LinearLayout inputRow,
      @NonNull ImageView menu, @NonNull RecyclerView messages, @NonNull ImageView micBtn,
      @NonNull TextView name, @NonNull TextView notice, @NonNull TextView noticeAction,
      @NonNull LinearLayout noticeRow, @NonNull LinearLayout recordBar,
      @NonNull TextView recordCancel, @NonNull ImageView recordSend, @NonNull TextView recordTimer,
      @NonNull LinearLayout requestBanner, @NonNull TextView requestText,
      @NonNull LinearLayout searchBar, @NonNull ImageView searchClose,
      @NonNull TextView searchCount, @NonNull ImageView searchDown, @NonNull EditText searchInput,
      @NonNull ImageView searchUp, @NonNull ImageView send, @NonNull TextView status,
      @NonNull LinearLayout trayItems, @NonNull ProgressBar uploadBar) {
    this.rootView = rootView;
    this.acceptBtn = acceptBtn;
    this.attachBtn = attachBtn;
    this.attachTray = attachTray;
    this.avatar = avatar;
    this.avatarFrame = avatarFrame;
    this.avatarImage = avatarImage;
    this.back = back;
    this.contextBar = contextBar;
    this.contextClose = contextClose;
    this.contextText = contextText;
    this.contextTitle = contextTitle;
    this.declineBtn = declineBtn;
    this.empty = empty;
    this.input = input;
    this.inputRow = inputRow;
    this.menu = menu;
    this.messages = messages;
    this.micBtn = micBtn;
    this.name = name;
    this.notice = notice;
    this.noticeAction = noticeAction;
    this.noticeRow = noticeRow;
    this.recordBar = recordBar;
    this.recordCancel = recordCancel;
    this.recordSend = recordSend;
    this.recordTimer = recordTimer;
    this.requestBanner = requestBanner;
    this.requestText = requestText;
    this.searchBar = searchBar;
    this.searchClose = searchClose;
    this.searchCount = searchCount;
    this.searchDown = searchDown;
    this.searchInput = searchInput;
    this.searchUp = searchUp;
    this.send = send;
    this.status = status;
    this.trayItems = trayItems;
    this.uploadBar = uploadBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same instance on every call, which is the view to hand to setContentView or to
    // add to a parent.
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching, so the layout root is built
    // without a parent to resolve its layout params against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so LayoutInflater can create layout params suited to it, but attach is
    // false so the call returns the layout's own root rather than the parent. Passing true here
    // would make root the parent, and bind would then search the wrong tree.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing id surfaces here as the NullPointerException thrown by bind, after the view may
    // already have been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its id can be reported.
    int id;
    // The labelled block is exited early by break; the code after it runs only when a lookup
    // failed, since the block otherwise ends in a return.
    missingId: {
      // id is set before each lookup so that, on a break, it still holds the id that was not found
      // and can be named in the message.
      id = R.id.acceptBtn;
      // findChildViewById searches below rootView, and the generic result is cast to the declared
      // type, so a view of another class under this id throws ClassCastException instead of the
      // missing-view message.
      TextView acceptBtn = ViewBindings.findChildViewById(rootView, id);
      if (acceptBtn == null) {
        break missingId;
      }

      id = R.id.attachBtn;
      ImageView attachBtn = ViewBindings.findChildViewById(rootView, id);
      if (attachBtn == null) {
        break missingId;
      }

      id = R.id.attachTray;
      HorizontalScrollView attachTray = ViewBindings.findChildViewById(rootView, id);
      if (attachTray == null) {
        break missingId;
      }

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

      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.contextBar;
      LinearLayout contextBar = ViewBindings.findChildViewById(rootView, id);
      if (contextBar == null) {
        break missingId;
      }

      id = R.id.contextClose;
      TextView contextClose = ViewBindings.findChildViewById(rootView, id);
      if (contextClose == null) {
        break missingId;
      }

      id = R.id.contextText;
      TextView contextText = ViewBindings.findChildViewById(rootView, id);
      if (contextText == null) {
        break missingId;
      }

      id = R.id.contextTitle;
      TextView contextTitle = ViewBindings.findChildViewById(rootView, id);
      if (contextTitle == null) {
        break missingId;
      }

      id = R.id.declineBtn;
      TextView declineBtn = ViewBindings.findChildViewById(rootView, id);
      if (declineBtn == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.inputRow;
      LinearLayout inputRow = ViewBindings.findChildViewById(rootView, id);
      if (inputRow == null) {
        break missingId;
      }

      id = R.id.menu;
      ImageView menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      // If the layout lacks this id, the message after the block names it; for example, a layout
      // without messages but with every earlier id reaches the break here and reports the messages
      // id.
      id = R.id.messages;
      RecyclerView messages = ViewBindings.findChildViewById(rootView, id);
      if (messages == null) {
        break missingId;
      }

      id = R.id.micBtn;
      ImageView micBtn = ViewBindings.findChildViewById(rootView, id);
      if (micBtn == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.notice;
      TextView notice = ViewBindings.findChildViewById(rootView, id);
      if (notice == null) {
        break missingId;
      }

      id = R.id.noticeAction;
      TextView noticeAction = ViewBindings.findChildViewById(rootView, id);
      if (noticeAction == null) {
        break missingId;
      }

      id = R.id.noticeRow;
      LinearLayout noticeRow = ViewBindings.findChildViewById(rootView, id);
      if (noticeRow == null) {
        break missingId;
      }

      id = R.id.recordBar;
      LinearLayout recordBar = ViewBindings.findChildViewById(rootView, id);
      if (recordBar == null) {
        break missingId;
      }

      id = R.id.recordCancel;
      TextView recordCancel = ViewBindings.findChildViewById(rootView, id);
      if (recordCancel == null) {
        break missingId;
      }

      id = R.id.recordSend;
      ImageView recordSend = ViewBindings.findChildViewById(rootView, id);
      if (recordSend == null) {
        break missingId;
      }

      id = R.id.recordTimer;
      TextView recordTimer = ViewBindings.findChildViewById(rootView, id);
      if (recordTimer == null) {
        break missingId;
      }

      id = R.id.requestBanner;
      LinearLayout requestBanner = ViewBindings.findChildViewById(rootView, id);
      if (requestBanner == null) {
        break missingId;
      }

      id = R.id.requestText;
      TextView requestText = ViewBindings.findChildViewById(rootView, id);
      if (requestText == null) {
        break missingId;
      }

      id = R.id.searchBar;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.searchClose;
      ImageView searchClose = ViewBindings.findChildViewById(rootView, id);
      if (searchClose == null) {
        break missingId;
      }

      id = R.id.searchCount;
      TextView searchCount = ViewBindings.findChildViewById(rootView, id);
      if (searchCount == null) {
        break missingId;
      }

      id = R.id.searchDown;
      ImageView searchDown = ViewBindings.findChildViewById(rootView, id);
      if (searchDown == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchUp;
      ImageView searchUp = ViewBindings.findChildViewById(rootView, id);
      if (searchUp == null) {
        break missingId;
      }

      id = R.id.send;
      ImageView send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.trayItems;
      LinearLayout trayItems = ViewBindings.findChildViewById(rootView, id);
      if (trayItems == null) {
        break missingId;
      }

      // The last of the 38 checks; only when it passes does control reach the constructor call
      // below.
      id = R.id.uploadBar;
      ProgressBar uploadBar = ViewBindings.findChildViewById(rootView, id);
      if (uploadBar == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; a root of another class throws
      // ClassCastException here even though every child was found.
      return new ActivityChatBinding((LinearLayout) rootView, acceptBtn, attachBtn, attachTray,
          avatar, avatarFrame, avatarImage, back, contextBar, contextClose, contextText,
          contextTitle, declineBtn, empty, input, inputRow, menu, messages, micBtn, name, notice,
          noticeAction, noticeRow, recordBar, recordCancel, recordSend, recordTimer, requestBanner,
          requestText, searchBar, searchClose, searchCount, searchDown, searchInput, searchUp, send,
          status, trayItems, uploadBar);
    }
    // getResourceName gives the full name in the form package:type/entry, so a missing micBtn is
    // reported ending in id/micBtn rather than as a bare number. It needs rootView to have
    // resources for the id, which holds for views inflated from this app's layouts.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException even though nothing was dereferenced; callers
    // that catch failures from bind should catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
