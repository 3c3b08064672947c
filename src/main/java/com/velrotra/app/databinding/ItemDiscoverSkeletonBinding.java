/*
 * Wraps the item_discover_skeleton layout and exposes only its root view; no children are looked
 * up, so bind can fail only on a null root.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.velrotra.app.R;

/**
 * Binding for {@code res/layout/item_discover_skeleton.xml}.
 */
public final class ItemDiscoverSkeletonBinding implements ViewBinding {
    /**
     * Typed as plain View, so bind accepts a root of any view type without a cast.
     */
    private final View rootView;

    private ItemDiscoverSkeletonBinding(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static ItemDiscoverSkeletonBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemDiscoverSkeletonBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Attach false keeps the returned view the layout's root; the parent, if any, supplies
        // layout params.
        View root = inflater.inflate(R.layout.item_discover_skeleton, parent, false);
        if (attachToParent) {
            // Throws NullPointerException when attachToParent is true and parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemDiscoverSkeletonBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new ItemDiscoverSkeletonBinding(rootView);
    }
}
