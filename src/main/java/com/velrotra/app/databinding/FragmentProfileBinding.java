/*
 * Wraps the fragment_profile layout so callers get its root LinearLayout and four named child
 * views as typed final fields instead of searching for them. Both inflate overloads end in bind.
 * bind finds every child before the private constructor runs, so a binding it returns holds no
 * null view, and a missing child throws NullPointerException instead.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

/**
 * Binding for {@code res/layout/fragment_profile.xml}.
 */
public final class FragmentProfileBinding implements ViewBinding {
    /**
     * Returned by getRoot. bind casts the view it is given to LinearLayout, so a root of any other
     * type fails there with ClassCastException.
     */
    private final LinearLayout rootView;

    public final TextView avatar;
    public final TextView email;
    public final TextView name;
    public final LinearLayout signOut;

    private FragmentProfileBinding(LinearLayout rootView, TextView avatar, TextView email,
            TextView name, LinearLayout signOut) {
        this.rootView = rootView;
        this.avatar = avatar;
        this.email = email;
        this.name = name;
        this.signOut = signOut;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root is left detached and gets no layout params from a
     * container.
     */
    public static FragmentProfileBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentProfileBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach. When a parent is given, it still uses that
        // parent to build the root's layout params, and any attaching is done by hand below.
        View root = inflater.inflate(R.layout.fragment_profile, parent, false);
        if (attachToParent) {
            // With attachToParent true and a null parent, this call throws NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentProfileBinding bind(View rootView) {
        // Looks up each required child in turn; the first missing one is reported by its ID.
        int id;
        missingId: {
            id = R.id.avatar;
            TextView avatar = ViewBindings.findChildViewById(rootView, id);
            if (avatar == null) {
                break missingId;
            }

            id = R.id.email;
            TextView email = ViewBindings.findChildViewById(rootView, id);
            if (email == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.signOut;
            LinearLayout signOut = ViewBindings.findChildViewById(rootView, id);
            if (signOut == null) {
                break missingId;
            }

            return new FragmentProfileBinding((LinearLayout) rootView, avatar, email, name,
                    signOut);
        }
        // id still holds the ID whose lookup failed, and it is turned into a resource name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
