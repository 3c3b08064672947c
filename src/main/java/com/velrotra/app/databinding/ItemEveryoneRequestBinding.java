/*
 * Turns the item_everyone_request layout into a binding that holds its LinearLayout root and eight
 * required child views, including TextViews with ids accept, decline, ctxLine and name, an avatar
 * FrameLayout with an ImageView and a TextView, and an info LinearLayout. inflate builds the view
 * tree and can attach it, then delegates to bind. bind looks up each child in a fixed order and
 * either builds the binding or throws with the first id it could not find.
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

/** Binding for item_everyone_request.xml. */
public final class ItemEveryoneRequestBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /** `accept`. */
    @NonNull
    public final TextView accept;

    /** `avatarImage`. */
    @NonNull
    public final ImageView avatarImage;

    /** `avatarText`. */
    @NonNull
    public final TextView avatarText;

    /** `avatarWrap`. */
    @NonNull
    public final FrameLayout avatarWrap;

    /** `ctxLine`. */
    @NonNull
    public final TextView ctxLine;

    /** `decline`. */
    @NonNull
    public final TextView decline;

    /** `info`. */
    @NonNull
    public final LinearLayout info;

    /** `name`. */
    @NonNull
    public final TextView name;

    private ItemEveryoneRequestBinding(@NonNull LinearLayout rootView, @NonNull TextView accept,
            @NonNull ImageView avatarImage, @NonNull TextView avatarText,
            @NonNull FrameLayout avatarWrap, @NonNull TextView ctxLine, @NonNull TextView decline,
            @NonNull LinearLayout info, @NonNull TextView name) {
        this.rootView = rootView;
        this.accept = accept;
        this.avatarImage = avatarImage;
        this.avatarText = avatarText;
        this.avatarWrap = avatarWrap;
        this.ctxLine = ctxLine;
        this.decline = decline;
        this.info = info;
        this.name = name;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemEveryoneRequestBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemEveryoneRequestBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_everyone_request, parent, false);
        // Attaching happens here, after a detached inflate. Because parent is dereferenced on this
        // path, a caller passing true must also pass a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemEveryoneRequestBinding bind(@NonNull View rootView) {
        // id always holds the id of the lookup in progress. When a lookup fails and control breaks
        // out of the labeled block, the code after the block can report exactly which view was
        // missing.
        int id;
        // Lookups run in the order accept, avatarImage, avatarText, avatarWrap, ctxLine, decline,
        // info, name. If both avatarText and info are absent, only avatarText is reported, because
        // the first break ends the search.
        missingId: {
            id = R.id.accept;
            TextView accept = ViewBindings.findChildViewById(rootView, id);
            if (accept == null) {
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
            // The generic lookup casts to the declared type on assignment. A view with this id
            // that is not a FrameLayout therefore fails with ClassCastException rather than the
            // missing-id exception.
            FrameLayout avatarWrap = ViewBindings.findChildViewById(rootView, id);
            if (avatarWrap == null) {
                break missingId;
            }

            id = R.id.ctxLine;
            TextView ctxLine = ViewBindings.findChildViewById(rootView, id);
            if (ctxLine == null) {
                break missingId;
            }

            id = R.id.decline;
            TextView decline = ViewBindings.findChildViewById(rootView, id);
            if (decline == null) {
                break missingId;
            }

            id = R.id.info;
            LinearLayout info = ViewBindings.findChildViewById(rootView, id);
            if (info == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            // Reached only when all eight lookups succeeded, so every field of the new binding is
            // non-null.
            return new ItemEveryoneRequestBinding((LinearLayout) rootView, accept, avatarImage,
                    avatarText, avatarWrap, ctxLine, decline, info, name);
        }
        // Runs only after a break. getResourceName turns the numeric id into its package:type/name
        // form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
