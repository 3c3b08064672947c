/*
 * Wraps the item_discover_card layout: a FrameLayout root with eight children found by lookup,
 * plus a card field that is the root itself. bind finds badges, btn, img, name, newTag, noImg, sub
 * and tagChip by ID and throws NullPointerException on the first missing one. card comes from a
 * cast, not a lookup, so it can never be the reported ID. inflate always hands the new tree to
 * bind.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

/**
 * Binding for {@code res/layout/item_discover_card.xml}.
 */
public final class ItemDiscoverCardBinding implements ViewBinding {
    /**
     * The same object as card, so getRoot and card return one view.
     */
    private final FrameLayout rootView;

    public final TextView badges;
    public final TextView btn;
    /** The root view itself. */
    public final FrameLayout card;
    public final ImageView img;
    public final TextView name;
    public final TextView newTag;
    public final TextView noImg;
    public final TextView sub;
    public final TextView tagChip;

    /**
     * rootView and card receive the same FrameLayout from bind. Seven parameters are TextView, so
     * argument order in bind must match this list.
     */
    private ItemDiscoverCardBinding(FrameLayout rootView, TextView badges, TextView btn,
            FrameLayout card, ImageView img, TextView name, TextView newTag, TextView noImg,
            TextView sub, TextView tagChip) {
        this.rootView = rootView;
        this.badges = badges;
        this.btn = btn;
        this.card = card;
        this.img = img;
        this.name = name;
        this.newTag = newTag;
        this.noImg = noImg;
        this.sub = sub;
        this.tagChip = tagChip;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ItemDiscoverCardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemDiscoverCardBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Attach is false here so the return value is the card's own root; a given parent only
        // supplies layout params.
        View root = inflater.inflate(R.layout.item_discover_card, parent, false);
        if (attachToParent) {
            // Throws NullPointerException if attachToParent is true and parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemDiscoverCardBinding bind(View rootView) {
        // Looks up each required child in turn; the first missing one is reported by its ID.
        int id;
        missingId: {
            id = R.id.badges;
            TextView badges = ViewBindings.findChildViewById(rootView, id);
            if (badges == null) {
                break missingId;
            }

            id = R.id.btn;
            TextView btn = ViewBindings.findChildViewById(rootView, id);
            if (btn == null) {
                break missingId;
            }

            // Taken by cast, not lookup, so it never breaks out of the block. id still holds
            // R.id.btn at this point but is overwritten before the next check. A root that is not
            // a FrameLayout throws ClassCastException here, before img is searched.
            FrameLayout card = (FrameLayout) rootView;

            id = R.id.img;
            ImageView img = ViewBindings.findChildViewById(rootView, id);
            if (img == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.newTag;
            TextView newTag = ViewBindings.findChildViewById(rootView, id);
            if (newTag == null) {
                break missingId;
            }

            id = R.id.noImg;
            TextView noImg = ViewBindings.findChildViewById(rootView, id);
            if (noImg == null) {
                break missingId;
            }

            id = R.id.sub;
            TextView sub = ViewBindings.findChildViewById(rootView, id);
            if (sub == null) {
                break missingId;
            }

            id = R.id.tagChip;
            TextView tagChip = ViewBindings.findChildViewById(rootView, id);
            if (tagChip == null) {
                break missingId;
            }

            // The same cast is repeated for rootView, so the root and card stay one object.
            return new ItemDiscoverCardBinding((FrameLayout) rootView, badges, btn, card, img, name,
                    newTag, noImg, sub, tagChip);
        }
        // id names the failed lookup; the card step never sets it.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
