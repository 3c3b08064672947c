/*
 * Wraps the item_liker layout in a binding with its LinearLayout root and five required child
 * views: an avatar FrameLayout with an ImageView and a TextView, plus TextViews with ids meta and
 * name. Callers either inflate the layout through this class or pass an existing tree to bind.
 * Both routes end in the same ordered lookup, which throws on the first missing id.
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

/** Binding for item_liker.xml. */
public final class ItemLikerBinding implements ViewBinding {
    /**
     * The root is held apart from the child views and returned by getRoot as a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    /** `avatarImage`. */
    @NonNull
    public final ImageView avatarImage;

    /** `avatarText`. */
    @NonNull
    public final TextView avatarText;

    /** `avatarWrap`. */
    @NonNull
    public final FrameLayout avatarWrap;

    /** `meta`. */
    @NonNull
    public final TextView meta;

    /** `name`. */
    @NonNull
    public final TextView name;

    private ItemLikerBinding(@NonNull LinearLayout rootView, @NonNull ImageView avatarImage,
            @NonNull TextView avatarText, @NonNull FrameLayout avatarWrap, @NonNull TextView meta,
            @NonNull TextView name) {
        this.rootView = rootView;
        this.avatarImage = avatarImage;
        this.avatarText = avatarText;
        this.avatarWrap = avatarWrap;
        this.meta = meta;
        this.name = name;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemLikerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemLikerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_liker, parent, false);
        // Inflating with attach set to true would return the parent rather than the new row. The
        // row is therefore inflated detached and added here, which keeps root pointing at the row
        // that bind searches.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemLikerBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores its id before searching. For example, if avatarImage and avatarText are
        // found but avatarWrap is not, the break leaves id equal to R.id.avatarWrap, and that name
        // goes into the exception.
        missingId: {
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

            id = R.id.meta;
            TextView meta = ViewBindings.findChildViewById(rootView, id);
            if (meta == null) {
                break missingId;
            }

            // name is the last lookup, so getting past this check means all five children exist.
            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            return new ItemLikerBinding((LinearLayout) rootView, avatarImage, avatarText,
                    avatarWrap, meta, name);
        }
        // Reached only through a break. getResourceName converts the stored id into a readable
        // resource name for the NullPointerException text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
