/*
 * Binds the item_everyone_requests_header layout, a LinearLayout root holding a single required
 * TextView with id count. inflate creates the tree and can attach it, then bind checks that the
 * view exists and wraps it.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

/** Binding for item_everyone_requests_header.xml. */
public final class ItemEveryoneRequestsHeaderBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /** `count`. */
    @NonNull
    public final TextView count;

    /**
     * Private, so instances come only from bind after the count view has been found.
     */
    private ItemEveryoneRequestsHeaderBinding(@NonNull LinearLayout rootView,
            @NonNull TextView count) {
        this.rootView = rootView;
        this.count = count;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemEveryoneRequestsHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemEveryoneRequestsHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_everyone_requests_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemEveryoneRequestsHeaderBinding bind(@NonNull View rootView) {
        int id;
        // With a single lookup the labeled block acts as a plain null check. It keeps the same
        // failure path as the multi-view bindings: id is set before the lookup so the message
        // below can name it.
        missingId: {
            id = R.id.count;
            TextView count = ViewBindings.findChildViewById(rootView, id);
            if (count == null) {
                break missingId;
            }

            // The cast assumes the layout's root element is a LinearLayout, and getRoot returns it
            // as that type. Any other root class throws ClassCastException here.
            return new ItemEveryoneRequestsHeaderBinding((LinearLayout) rootView, count);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
