/*
 * Wraps the item_everyone_empty layout and exposes only its LinearLayout root; bind rejects a null
 * root with NullPointerException and looks up no children.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.velrotra.app.R;

/**
 * Binding for {@code res/layout/item_everyone_empty.xml}.
 */
public final class ItemEveryoneEmptyBinding implements ViewBinding {
    private final LinearLayout rootView;

    private ItemEveryoneEmptyBinding(LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The root is inflated without a parent, so it is detached and has no container layout params.
     */
    public static ItemEveryoneEmptyBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemEveryoneEmptyBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_everyone_empty, parent, false);
        if (attachToParent) {
            // A true flag with a null parent throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemEveryoneEmptyBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the supplied root is not a LinearLayout.
        return new ItemEveryoneEmptyBinding((LinearLayout) rootView);
    }
}
