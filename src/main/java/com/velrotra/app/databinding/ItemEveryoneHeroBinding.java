/*
 * Inflates or wraps the item_everyone_hero layout and returns typed references to its LinearLayout
 * root and the TextView with id grad. Both inflate overloads end in bind, which looks that child
 * up once and throws a NullPointerException naming it if it is absent.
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

/** Binding for item_everyone_hero.xml. */
public final class ItemEveryoneHeroBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, whose return type narrows ViewBinding's View to
     * LinearLayout so callers need no cast.
     */
    @NonNull
    private final LinearLayout rootView;

    /** `grad`. */
    @NonNull
    public final TextView grad;

    private ItemEveryoneHeroBinding(@NonNull LinearLayout rootView, @NonNull TextView grad) {
        this.rootView = rootView;
        this.grad = grad;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemEveryoneHeroBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemEveryoneHeroBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false gives the root layout params from the parent without attaching
        // it, so the returned view is the new row and not the parent.
        View root = inflater.inflate(R.layout.item_everyone_hero, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemEveryoneHeroBinding bind(@NonNull View rootView) {
        // With only one required child the check needs no labeled block, because the missing id
        // can only ever be grad.
        TextView grad = ViewBindings.findChildViewById(rootView, R.id.grad);
        if (grad == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.grad));
        }
        return new ItemEveryoneHeroBinding((LinearLayout) rootView, grad);
    }
}
