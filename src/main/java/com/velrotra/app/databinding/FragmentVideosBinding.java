/*
 * Wraps the fragment_videos layout: a FrameLayout root and twenty-two child views, among them two
 * RecyclerViews, an EditText, a ProgressBar and an ImageButton, each exposed as a typed public
 * final field. inflate builds the view tree and hands it to bind. bind finds every child under the
 * root, passes them to the private constructor, and throws NullPointerException naming the first
 * ID it cannot find. An instance is built only after every lookup succeeds, so no field of a
 * returned binding is null.
 */
package com.velrotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrotra.app.R;

/**
 * Binding for {@code res/layout/fragment_videos.xml}.
 */
public final class FragmentVideosBinding implements ViewBinding {
    /**
     * The same object bind received, cast to FrameLayout; a root of another type throws
     * ClassCastException in bind.
     */
    private final FrameLayout rootView;

    /**
     * Each field is assigned once in the constructor and never reassigned, so a binding keeps
     * pointing at the views of the tree it was bound to.
     */
    public final ImageButton btnUpload;
    public final EditText commentInput;
    public final RecyclerView commentList;
    public final ImageView commentSend;
    public final ImageView commentsClose;
    public final TextView commentsEmpty;
    public final LinearLayout commentsPanel;
    public final TextView commentsTitle;
    public final TextView empty;
    public final LinearLayout feedColumn;
    public final RecyclerView list;
    public final LinearLayout replyBar;
    public final ImageView replyCancel;
    public final TextView replyLabel;
    public final TextView tabFollowing;
    public final TextView tabForYou;
    public final TextView uploadAction;
    public final ProgressBar uploadBar;
    public final LinearLayout uploadStrip;
    public final TextView uploadSub;
    public final ImageView uploadThumb;
    public final TextView uploadTitle;

    /**
     * Private, so instances come only from bind. Nine parameters are TextView and four each are
     * ImageView and LinearLayout, so reordering parameters here or arguments in bind still
     * compiles but binds fields to the wrong views; both lists must stay in the same order.
     */
    private FragmentVideosBinding(FrameLayout rootView, ImageButton btnUpload, EditText commentInput,
            RecyclerView commentList, ImageView commentSend, ImageView commentsClose,
            TextView commentsEmpty, LinearLayout commentsPanel, TextView commentsTitle,
            TextView empty, LinearLayout feedColumn, RecyclerView list, LinearLayout replyBar,
            ImageView replyCancel, TextView replyLabel, TextView tabFollowing, TextView tabForYou,
            TextView uploadAction, ProgressBar uploadBar, LinearLayout uploadStrip,
            TextView uploadSub, ImageView uploadThumb, TextView uploadTitle) {
        this.rootView = rootView;
        this.btnUpload = btnUpload;
        this.commentInput = commentInput;
        this.commentList = commentList;
        this.commentSend = commentSend;
        this.commentsClose = commentsClose;
        this.commentsEmpty = commentsEmpty;
        this.commentsPanel = commentsPanel;
        this.commentsTitle = commentsTitle;
        this.empty = empty;
        this.feedColumn = feedColumn;
        this.list = list;
        this.replyBar = replyBar;
        this.replyCancel = replyCancel;
        this.replyLabel = replyLabel;
        this.tabFollowing = tabFollowing;
        this.tabForYou = tabForYou;
        this.uploadAction = uploadAction;
        this.uploadBar = uploadBar;
        this.uploadStrip = uploadStrip;
        this.uploadSub = uploadSub;
        this.uploadThumb = uploadThumb;
        this.uploadTitle = uploadTitle;
    }

    /**
     * The covariant return type gives callers the FrameLayout type without a cast, while code
     * using ViewBinding still sees a View.
     */
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Convenience form with no parent and no attach; the root is left detached and without
     * container layout params.
     */
    public static FragmentVideosBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentVideosBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach false and then adding by hand keeps the return value the inflated
        // root itself; passing true to the inflater would return the parent instead.
        View root = inflater.inflate(R.layout.fragment_videos, parent, false);
        // A true flag with a null parent reaches addView on null and throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // A freshly inflated root goes through the same checks as a view passed to bind directly.
        return bind(root);
    }

    public static FragmentVideosBinding bind(View rootView) {
        // Looks up each required child in turn; the first missing one is reported by its ID.
        int id;
        // Every lookup sets id before searching, so breaking out of this block leaves id at the ID
        // that just failed; the code after the block runs only on failure.
        missingId: {
            // Lookups run in the fields' alphabetical order and stop at the first miss.
            id = R.id.btnUpload;
            // findChildViewById searches the root's children and their descendants, not the root
            // itself, and returns null when none has the ID. Its generic result is inferred from
            // the local's type, so a view of the wrong type surfaces as ClassCastException.
            ImageButton btnUpload = ViewBindings.findChildViewById(rootView, id);
            if (btnUpload == null) {
                break missingId;
            }

            id = R.id.commentInput;
            EditText commentInput = ViewBindings.findChildViewById(rootView, id);
            if (commentInput == null) {
                break missingId;
            }

            id = R.id.commentList;
            RecyclerView commentList = ViewBindings.findChildViewById(rootView, id);
            if (commentList == null) {
                break missingId;
            }

            id = R.id.commentSend;
            ImageView commentSend = ViewBindings.findChildViewById(rootView, id);
            if (commentSend == null) {
                break missingId;
            }

            id = R.id.commentsClose;
            ImageView commentsClose = ViewBindings.findChildViewById(rootView, id);
            if (commentsClose == null) {
                break missingId;
            }

            id = R.id.commentsEmpty;
            TextView commentsEmpty = ViewBindings.findChildViewById(rootView, id);
            if (commentsEmpty == null) {
                break missingId;
            }

            id = R.id.commentsPanel;
            LinearLayout commentsPanel = ViewBindings.findChildViewById(rootView, id);
            if (commentsPanel == null) {
                break missingId;
            }

            id = R.id.commentsTitle;
            TextView commentsTitle = ViewBindings.findChildViewById(rootView, id);
            if (commentsTitle == null) {
                break missingId;
            }

            id = R.id.empty;
            TextView empty = ViewBindings.findChildViewById(rootView, id);
            if (empty == null) {
                break missingId;
            }

            id = R.id.feedColumn;
            LinearLayout feedColumn = ViewBindings.findChildViewById(rootView, id);
            if (feedColumn == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.replyBar;
            LinearLayout replyBar = ViewBindings.findChildViewById(rootView, id);
            if (replyBar == null) {
                break missingId;
            }

            id = R.id.replyCancel;
            ImageView replyCancel = ViewBindings.findChildViewById(rootView, id);
            if (replyCancel == null) {
                break missingId;
            }

            id = R.id.replyLabel;
            TextView replyLabel = ViewBindings.findChildViewById(rootView, id);
            if (replyLabel == null) {
                break missingId;
            }

            id = R.id.tabFollowing;
            TextView tabFollowing = ViewBindings.findChildViewById(rootView, id);
            if (tabFollowing == null) {
                break missingId;
            }

            id = R.id.tabForYou;
            TextView tabForYou = ViewBindings.findChildViewById(rootView, id);
            if (tabForYou == null) {
                break missingId;
            }

            // Example: if only uploadAction is absent, the sixteen lookups before it succeed, id
            // stays at R.id.uploadAction, and uploadBar through uploadTitle are never searched.
            id = R.id.uploadAction;
            TextView uploadAction = ViewBindings.findChildViewById(rootView, id);
            if (uploadAction == null) {
                break missingId;
            }

            id = R.id.uploadBar;
            ProgressBar uploadBar = ViewBindings.findChildViewById(rootView, id);
            if (uploadBar == null) {
                break missingId;
            }

            id = R.id.uploadStrip;
            LinearLayout uploadStrip = ViewBindings.findChildViewById(rootView, id);
            if (uploadStrip == null) {
                break missingId;
            }

            id = R.id.uploadSub;
            TextView uploadSub = ViewBindings.findChildViewById(rootView, id);
            if (uploadSub == null) {
                break missingId;
            }

            id = R.id.uploadThumb;
            ImageView uploadThumb = ViewBindings.findChildViewById(rootView, id);
            if (uploadThumb == null) {
                break missingId;
            }

            id = R.id.uploadTitle;
            TextView uploadTitle = ViewBindings.findChildViewById(rootView, id);
            if (uploadTitle == null) {
                break missingId;
            }

            // Reached only when all twenty-two lookups found a view; argument order must match the
            // constructor's parameter order.
            return new FragmentVideosBinding((FrameLayout) rootView, btnUpload, commentInput,
                    commentList, commentSend, commentsClose, commentsEmpty, commentsPanel,
                    commentsTitle, empty, feedColumn, list, replyBar, replyCancel, replyLabel,
                    tabFollowing, tabForYou, uploadAction, uploadBar, uploadStrip, uploadSub,
                    uploadThumb, uploadTitle);
        }
        // getResourceName gives id in package:type/entry form, which is easier to read than the
        // raw integer; it throws Resources.NotFoundException if these resources do not know the
        // ID.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing child makes bind itself fail, rather than a later use of a field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
