/*
 * Gives typed access to the item_message layout: a FrameLayout root and twenty required child
 * views, with ids covering audio, bubble, footer, forwarded label, media, PDF, quote, reaction,
 * text and video views. inflate creates the tree and can attach it, then hands it to bind. bind
 * looks up each child one at a time and either builds the binding with all twenty references or
 * throws a NullPointerException naming the first id not found. Nothing here sets text, visibility
 * or listeners; the binding only holds the views.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

/** Binding for item_message.xml. */
public final class ItemMessageBinding implements ViewBinding {
    /**
     * The root is private and typed FrameLayout. Callers reach it through getRoot, which overrides
     * ViewBinding's View return type with this narrower one.
     */
    @NonNull
    private final FrameLayout rootView;

    /** `audioBtn`. */
    @NonNull
    public final ImageView audioBtn;

    /** `audioProgress`. */
    @NonNull
    public final SeekBar audioProgress;

    /** `audioRow`. */
    @NonNull
    public final LinearLayout audioRow;

    /** `audioTime`. */
    @NonNull
    public final TextView audioTime;

    /** `bubble`. */
    @NonNull
    public final LinearLayout bubble;

    /** `footer`. */
    @NonNull
    public final LinearLayout footer;

    /** `forwardedLabel`. */
    @NonNull
    public final TextView forwardedLabel;

    /** `mediaCount`. */
    @NonNull
    public final TextView mediaCount;

    /** `mediaImage`. */
    @NonNull
    public final ImageView mediaImage;

    /** `meta`. */
    @NonNull
    public final TextView meta;

    /** `pdfCard`. */
    @NonNull
    public final LinearLayout pdfCard;

    /** `pdfName`. */
    @NonNull
    public final TextView pdfName;

    /** `quote`. */
    @NonNull
    public final LinearLayout quote;

    /** `quoteName`. */
    @NonNull
    public final TextView quoteName;

    /** `quoteText`. */
    @NonNull
    public final TextView quoteText;

    /** `reactionDivider`. */
    @NonNull
    public final View reactionDivider;

    /** `reactions`. */
    @NonNull
    public final LinearLayout reactions;

    /** `text`. */
    @NonNull
    public final TextView text;

    /** `videoThumb`. */
    @NonNull
    public final ImageView videoThumb;

    /** `videoWrap`. */
    @NonNull
    public final FrameLayout videoWrap;

    /**
     * Takes all twenty children in the same alphabetical order that bind looks them up, and
     * assigns each to its field. Adding a view means changing the field list, this signature and
     * the call in bind together.
     */
    private ItemMessageBinding(@NonNull FrameLayout rootView, @NonNull ImageView audioBtn,
            @NonNull SeekBar audioProgress, @NonNull LinearLayout audioRow,
            @NonNull TextView audioTime, @NonNull LinearLayout bubble,
            @NonNull LinearLayout footer, @NonNull TextView forwardedLabel,
            @NonNull TextView mediaCount, @NonNull ImageView mediaImage, @NonNull TextView meta,
            @NonNull LinearLayout pdfCard, @NonNull TextView pdfName, @NonNull LinearLayout quote,
            @NonNull TextView quoteName, @NonNull TextView quoteText, @NonNull View reactionDivider,
            @NonNull LinearLayout reactions, @NonNull TextView text, @NonNull ImageView videoThumb,
            @NonNull FrameLayout videoWrap) {
        this.rootView = rootView;
        this.audioBtn = audioBtn;
        this.audioProgress = audioProgress;
        this.audioRow = audioRow;
        this.audioTime = audioTime;
        this.bubble = bubble;
        this.footer = footer;
        this.forwardedLabel = forwardedLabel;
        this.mediaCount = mediaCount;
        this.mediaImage = mediaImage;
        this.meta = meta;
        this.pdfCard = pdfCard;
        this.pdfName = pdfName;
        this.quote = quote;
        this.quoteName = quoteName;
        this.quoteText = quoteText;
        this.reactionDivider = reactionDivider;
        this.reactions = reactions;
        this.text = text;
        this.videoThumb = videoThumb;
        this.videoWrap = videoWrap;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
        // Creates a detached message row, which gets no layout params from a parent until someone
        // adds it to one.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the call returns the new message view itself rather than the
        // parent; bind needs that view as its search root.
        View root = inflater.inflate(R.layout.item_message, parent, false);
        // Attaching is done by hand after inflation. A caller passing true must supply a non-null
        // parent, because parent is dereferenced here.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMessageBinding bind(@NonNull View rootView) {
        // id tracks the lookup under way. Each step overwrites it before searching, so after a
        // break it still names the view that failed.
        int id;
        missingId: {
            id = R.id.audioBtn;
            ImageView audioBtn = ViewBindings.findChildViewById(rootView, id);
            if (audioBtn == null) {
                break missingId;
            }

            id = R.id.audioProgress;
            // audioProgress is a SeekBar, and the generic lookup casts on assignment. A view with
            // this id of any other class therefore throws ClassCastException here instead of
            // reaching the missing-id path.
            SeekBar audioProgress = ViewBindings.findChildViewById(rootView, id);
            if (audioProgress == null) {
                break missingId;
            }

            id = R.id.audioRow;
            LinearLayout audioRow = ViewBindings.findChildViewById(rootView, id);
            if (audioRow == null) {
                break missingId;
            }

            id = R.id.audioTime;
            TextView audioTime = ViewBindings.findChildViewById(rootView, id);
            if (audioTime == null) {
                break missingId;
            }

            id = R.id.bubble;
            LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
            if (bubble == null) {
                break missingId;
            }

            id = R.id.footer;
            LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
            if (footer == null) {
                break missingId;
            }

            id = R.id.forwardedLabel;
            TextView forwardedLabel = ViewBindings.findChildViewById(rootView, id);
            if (forwardedLabel == null) {
                break missingId;
            }

            id = R.id.mediaCount;
            TextView mediaCount = ViewBindings.findChildViewById(rootView, id);
            if (mediaCount == null) {
                break missingId;
            }

            id = R.id.mediaImage;
            ImageView mediaImage = ViewBindings.findChildViewById(rootView, id);
            if (mediaImage == null) {
                break missingId;
            }

            id = R.id.meta;
            TextView meta = ViewBindings.findChildViewById(rootView, id);
            if (meta == null) {
                break missingId;
            }

            id = R.id.pdfCard;
            LinearLayout pdfCard = ViewBindings.findChildViewById(rootView, id);
            if (pdfCard == null) {
                break missingId;
            }

            id = R.id.pdfName;
            TextView pdfName = ViewBindings.findChildViewById(rootView, id);
            if (pdfName == null) {
                break missingId;
            }

            id = R.id.quote;
            LinearLayout quote = ViewBindings.findChildViewById(rootView, id);
            if (quote == null) {
                break missingId;
            }

            id = R.id.quoteName;
            TextView quoteName = ViewBindings.findChildViewById(rootView, id);
            if (quoteName == null) {
                break missingId;
            }

            id = R.id.quoteText;
            TextView quoteText = ViewBindings.findChildViewById(rootView, id);
            if (quoteText == null) {
                break missingId;
            }

            id = R.id.reactionDivider;
            // reactionDivider is declared as a plain View, so any view class with this id passes;
            // only its absence fails.
            View reactionDivider = ViewBindings.findChildViewById(rootView, id);
            if (reactionDivider == null) {
                break missingId;
            }

            id = R.id.reactions;
            LinearLayout reactions = ViewBindings.findChildViewById(rootView, id);
            if (reactions == null) {
                break missingId;
            }

            id = R.id.text;
            TextView text = ViewBindings.findChildViewById(rootView, id);
            if (text == null) {
                break missingId;
            }

            id = R.id.videoThumb;
            ImageView videoThumb = ViewBindings.findChildViewById(rootView, id);
            if (videoThumb == null) {
                break missingId;
            }

            // videoWrap is the twentieth and last lookup, so getting past this check proves every
            // child exists.
            id = R.id.videoWrap;
            FrameLayout videoWrap = ViewBindings.findChildViewById(rootView, id);
            if (videoWrap == null) {
                break missingId;
            }

            // Arguments must match the constructor's parameter order exactly. Several share a
            // type, for example quoteName and quoteText are both TextViews, so a swap would still
            // compile and bind the wrong views.
            return new ItemMessageBinding((FrameLayout) rootView, audioBtn, audioProgress,
                    audioRow, audioTime, bubble, footer, forwardedLabel, mediaCount, mediaImage,
                    meta, pdfCard, pdfName, quote, quoteName, quoteText, reactionDivider, reactions,
                    text, videoThumb, videoWrap);
        }
        // Suppose bubble is missing but the four audio views before it were found: id then equals
        // R.id.bubble, and getResourceName renders it as its package-qualified resource name.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing at bind time means a layout that lacks any of the twenty ids fails immediately,
        // rather than on first use of the missing field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
