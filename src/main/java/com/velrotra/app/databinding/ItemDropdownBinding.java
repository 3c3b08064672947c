/*
 * Wraps the item_dropdown layout, whose root is a single TextView with no children bound; getRoot
 * returns it typed as TextView.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.velrotra.app.R;

/**
 * Binding for {@code res/layout/item_dropdown.xml}.
 */
public final class ItemDropdownBinding implements ViewBinding {
    private final TextView rootView;

    private ItemDropdownBinding(TextView rootView) {
        this.rootView = rootView;
    }

    @Override
    public TextView getRoot() {
        return rootView;
    }

    public static ItemDropdownBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemDropdownBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Attach false keeps the return value the TextView root; a parent, if given, still shapes
        // its layout params.
        View root = inflater.inflate(R.layout.item_dropdown, parent, false);
        if (attachToParent) {
            // Throws NullPointerException if attachToParent is true and parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemDropdownBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root that is not a TextView throws ClassCastException here.
        return new ItemDropdownBinding((TextView) rootView);
    }
}
