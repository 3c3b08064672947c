/*
 * Wraps the item_comment layout: a LinearLayout root with ten child views, seven TextViews, two
 * ImageViews and one FrameLayout, exposed as public final fields. inflate creates the tree and
 * always ends in bind. bind finds each child by ID in alphabetical order and either returns a
 * binding with all ten set or throws NullPointerException naming the first missing ID, so no field
 * of a returned binding is null.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

/**
 * Binding for {@code res/layout/item_comment.xml}.
 */
public final class ItemCommentBinding implements ViewBinding {
    /**
     * Cast from bind's argument; a root that is not a LinearLayout throws ClassCastException.
     */
    private final LinearLayout rootView;

    public final TextView author;
    public final ImageView avatarImage;
    public final TextView avatarText;
    public final FrameLayout avatarWrap;
    public final TextView delete;
    public final ImageView image;
    public final TextView reply;
    public final TextView text;
    public final TextView time;
    public final TextView toggleReplies;

    /**
     * Seven parameters are TextView, so swapping two of them here or in bind still compiles but
     * binds the wrong views.
     */
    private ItemCommentBinding(LinearLayout rootView, TextView author, ImageView avatarImage,
            TextView avatarText, FrameLayout avatarWrap, TextView delete, ImageView image,
            TextView reply, TextView text, TextView time, TextView toggleReplies) {
        this.rootView = rootView;
        this.author = author;
        this.avatarImage = avatarImage;
        this.avatarText = avatarText;
        this.avatarWrap = avatarWrap;
        this.delete = delete;
        this.image = image;
        this.reply = reply;
        this.text = text;
        this.time = time;
        this.toggleReplies = toggleReplies;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No parent is given: the root is neither attached nor given container layout params.
     */
    public static ItemCommentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemCommentBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Attach stays false in the inflater call so the returned view is this layout's root; a
        // parent, when given, still supplies layout params.
        View root = inflater.inflate(R.layout.item_comment, parent, false);
        if (attachToParent) {
            // Throws NullPointerException if attachToParent is true and parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemCommentBinding bind(View rootView) {
        // Looks up each required child in turn; the first missing one is reported by its ID.
        int id;
        // Each step writes id first, so a break leaves the failing ID in id. Example: with
        // avatarWrap missing, author, avatarImage and avatarText are found, id is R.id.avatarWrap,
        // and delete through toggleReplies are never searched.
        missingId: {
            id = R.id.author;
            // Returns null if no descendant of the root carries the ID; the root itself is not
            // matched.
            TextView author = ViewBindings.findChildViewById(rootView, id);
            if (author == null) {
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

            id = R.id.delete;
            TextView delete = ViewBindings.findChildViewById(rootView, id);
            if (delete == null) {
                break missingId;
            }

            id = R.id.image;
            ImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.reply;
            TextView reply = ViewBindings.findChildViewById(rootView, id);
            if (reply == null) {
                break missingId;
            }

            id = R.id.text;
            TextView text = ViewBindings.findChildViewById(rootView, id);
            if (text == null) {
                break missingId;
            }

            id = R.id.time;
            TextView time = ViewBindings.findChildViewById(rootView, id);
            if (time == null) {
                break missingId;
            }

            id = R.id.toggleReplies;
            TextView toggleReplies = ViewBindings.findChildViewById(rootView, id);
            if (toggleReplies == null) {
                break missingId;
            }

            // Reached only when all ten children exist.
            return new ItemCommentBinding((LinearLayout) rootView, author, avatarImage, avatarText,
                    avatarWrap, delete, image, reply, text, time, toggleReplies);
        }
        // The message names the missing resource rather than its integer value.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
