/*
 * Binds the item_media_page layout, whose FrameLayout root holds five required children: an
 * ImageView, a media3 PlayerView, and a LinearLayout with two TextViews. inflate creates the tree
 * and passes it to bind. bind resolves the children in the order pageImage, pagePdf, pageVideo,
 * pdfLabel, pdfOpen and throws with the first absent id. All three page views are bound together,
 * and this class sets no visibility on any of them.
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
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

/** Binding for item_media_page.xml. */
public final class ItemMediaPageBinding implements ViewBinding {
    /**
     * Unlike the LinearLayout-rooted item bindings, this root is a FrameLayout, and getRoot
     * returns that type.
     */
    @NonNull
    private final FrameLayout rootView;

    /** `pageImage`. */
    @NonNull
    public final ImageView pageImage;

    /** `pagePdf`. */
    @NonNull
    public final LinearLayout pagePdf;

    /** `pageVideo`. */
    @NonNull
    public final PlayerView pageVideo;

    /** `pdfLabel`. */
    @NonNull
    public final TextView pdfLabel;

    /** `pdfOpen`. */
    @NonNull
    public final TextView pdfOpen;

    private ItemMediaPageBinding(@NonNull FrameLayout rootView, @NonNull ImageView pageImage,
            @NonNull LinearLayout pagePdf, @NonNull PlayerView pageVideo,
            @NonNull TextView pdfLabel, @NonNull TextView pdfOpen) {
        this.rootView = rootView;
        this.pageImage = pageImage;
        this.pagePdf = pagePdf;
        this.pageVideo = pageVideo;
        this.pdfLabel = pdfLabel;
        this.pdfOpen = pdfOpen;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMediaPageBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience overload that returns a detached page view, which the caller must attach
        // itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemMediaPageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching gives the root layout params suited to that
        // parent's type, while still returning the page view itself.
        View root = inflater.inflate(R.layout.item_media_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMediaPageBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.pageImage;
            ImageView pageImage = ViewBindings.findChildViewById(rootView, id);
            if (pageImage == null) {
                break missingId;
            }

            id = R.id.pagePdf;
            LinearLayout pagePdf = ViewBindings.findChildViewById(rootView, id);
            if (pagePdf == null) {
                break missingId;
            }

            id = R.id.pageVideo;
            // The lookup works like any other, but the assignment casts to PlayerView. A view with
            // this id of another class throws ClassCastException instead of reaching the
            // missing-id path.
            PlayerView pageVideo = ViewBindings.findChildViewById(rootView, id);
            if (pageVideo == null) {
                break missingId;
            }

            id = R.id.pdfLabel;
            TextView pdfLabel = ViewBindings.findChildViewById(rootView, id);
            if (pdfLabel == null) {
                break missingId;
            }

            id = R.id.pdfOpen;
            TextView pdfOpen = ViewBindings.findChildViewById(rootView, id);
            if (pdfOpen == null) {
                break missingId;
            }

            // Every lookup succeeded to reach this point, so the binding holds non-null references
            // to all five children.
            return new ItemMediaPageBinding((FrameLayout) rootView, pageImage, pagePdf, pageVideo,
                    pdfLabel, pdfOpen);
        }
        // Only reached by a break, when id names the first child missing in lookup order.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
