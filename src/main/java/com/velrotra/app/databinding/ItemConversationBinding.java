/*
 * Wraps the item_conversation layout: a LinearLayout root plus six TextViews and one ImageView as
 * public final fields. inflate and bind share one path. bind looks up all seven children by ID and
 * throws NullPointerException naming the first absent one; otherwise it builds the binding, so its
 * fields are never null.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

/**
 * Binding for {@code res/layout/item_conversation.xml}.
 */
public final class ItemConversationBinding implements ViewBinding {
    /**
     * Cast from bind's argument; ClassCastException if the root is not a LinearLayout.
     */
    private final LinearLayout rootView;

    public final TextView avatar;
    public final ImageView avatarImage;
    public final TextView check;
    public final TextView name;
    public final TextView preview;
    public final TextView time;
    public final TextView unread;

    /**
     * Six of the seven child parameters are TextView, so the arguments in bind must keep exactly
     * this order or fields point at the wrong views.
     */
    private ItemConversationBinding(LinearLayout rootView, TextView avatar, ImageView avatarImage,
            TextView check, TextView name, TextView preview, TextView time, TextView unread) {
        this.rootView = rootView;
        this.avatar = avatar;
        this.avatarImage = avatarImage;
        this.check = check;
        this.name = name;
        this.preview = preview;
        this.time = time;
        this.unread = unread;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Leaves the root detached and without container layout params.
     */
    public static ItemConversationBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemConversationBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // When a parent is given, it only shapes the root's layout params here; attaching is done
        // separately below.
        View root = inflater.inflate(R.layout.item_conversation, parent, false);
        if (attachToParent) {
            // Throws NullPointerException if attaching is requested with a null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemConversationBinding bind(View rootView) {
        // Looks up each required child in turn; the first missing one is reported by its ID.
        int id;
        // Example: if check is missing, avatar and avatarImage are found, id is left at
        // R.id.check, and name, preview, time and unread are never searched.
        missingId: {
            id = R.id.avatar;
            TextView avatar = ViewBindings.findChildViewById(rootView, id);
            if (avatar == null) {
                break missingId;
            }

            id = R.id.avatarImage;
            ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
            if (avatarImage == null) {
                break missingId;
            }

            id = R.id.check;
            TextView check = ViewBindings.findChildViewById(rootView, id);
            if (check == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.preview;
            TextView preview = ViewBindings.findChildViewById(rootView, id);
            if (preview == null) {
                break missingId;
            }

            id = R.id.time;
            TextView time = ViewBindings.findChildViewById(rootView, id);
            if (time == null) {
                break missingId;
            }

            id = R.id.unread;
            TextView unread = ViewBindings.findChildViewById(rootView, id);
            if (unread == null) {
                break missingId;
            }

            // All seven lookups have succeeded by this point.
            return new ItemConversationBinding((LinearLayout) rootView, avatar, avatarImage, check,
                    name, preview, time, unread);
        }
        // Resolved from id, which still holds the ID of the failed lookup.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
