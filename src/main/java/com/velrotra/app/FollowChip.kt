/*
 * Drives the follow chip shown beside a post author, backed by FollowRepository's local follow
 * state. preload fetches the user's following list so that bind's first render shows current
 * state. bind decides whether the chip is visible, draws it, and wires a click handler. On click
 * it flips the local state first, sends the request in the given scope, and restores the prior
 * state if the request throws. render only sets label, color and padding, so it serves both the
 * optimistic state and the reverted one.
 */
package com.velrotra.app

import android.content.Context
import android.view.View
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shared follow pill for post authors. */
object FollowChip {

    /** Loads the current user's following list, then calls [onReady]; failures are ignored. */
    fun preload(ctx: Context, scope: CoroutineScope, onReady: () -> Unit) {
        scope.launch {
            try {
                FollowRepository.ensureMyFollowing(ctx)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@launch
            }
            try {
                onReady()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // errors from the callback are ignored
            }
        }
    }

    /**
     * Render the chip for a post author: hidden for your own posts or non-creator authors.
     * Toggles follow/unfollow optimistically and reverts if the request fails.
     */
    fun bind(ctx: Context, chip: TextView, scope: CoroutineScope, authorId: String?, authorIsCreator: Boolean) {
        val userId = SessionStore.userId(ctx)
        // The listener is cleared on hide so a handler from an earlier bind of this chip does not
        // stay attached.
        if (authorId.isNullOrBlank() || !authorIsCreator || authorId == userId) {
            chip.visibility = View.GONE
            chip.setOnClickListener(null)
            return
        }
        chip.visibility = View.VISIBLE
        render(chip, FollowRepository.isFollowing(authorId))
        chip.setOnClickListener {
            // State is read at click time, not bind time, so repeated taps toggle from the latest
            // local value.
            val wasFollowing = FollowRepository.isFollowing(authorId)
            FollowRepository.setLocal(authorId, !wasFollowing)
            render(chip, !wasFollowing)
            scope.launch {
                try {
                    if (wasFollowing) FollowRepository.unfollow(ctx, authorId)
                    else FollowRepository.follow(ctx, authorId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Both cache and chip go back to wasFollowing, undoing the optimistic flip
                    // made before the request.
                    FollowRepository.setLocal(authorId, wasFollowing)
                    render(chip, wasFollowing)
                    PeopleUi.toast(ctx, "Failed: ${e.message ?: "please try again"}")
                }
            }
        }
    }

    /**
     * Following shows muted text and Follow shows primary text, with 6dp horizontal and 2dp
     * vertical padding.
     */
    fun render(chip: TextView, following: Boolean) {
        val ctx = chip.context
        chip.text = if (following) "Following" else "Follow"
        chip.setTextColor(if (following) PeopleUi.MUTED else PeopleUi.PRIMARY)
        chip.setPadding(
            PeopleUi.dp(ctx, 6),
            PeopleUi.dp(ctx, 2),
            PeopleUi.dp(ctx, 6),
            PeopleUi.dp(ctx, 2),
        )
    }
}
