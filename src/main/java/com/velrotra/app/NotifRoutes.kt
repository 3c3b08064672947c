package com.velrotra.app

import android.content.Context
import android.content.Intent

/**
 * Turns a tapped notification into navigation.
 */
object NotifRoutes {

    private val VIDEO_TYPES = setOf("creator_video", "video_like", "video_share", "video_comment", "video_comment_reply")
    private val VIDEO_COMMENT_TYPES = setOf("video_comment", "video_comment_reply")
    private val WALLET = setOf("wallet_credit", "wallet_debit", "live_ticket_sold")
    private val REWARDS = setOf("reward_ready", "reward_submitted", "reward_approved", "reward_rejected", "challenge_progress", "paid_class_milestone")
    private val LIVE = setOf("live_started", "live_invite", "live_hand_raised")

    /**
     * Open the destination for [n]. Returns true if it navigated somewhere, false if
     * this notification has no tap action.
     */
    fun open(ctx: Context, n: NotificationsRepository.Notif): Boolean {
        val myId = SessionStore.userId(ctx)
        // Order matters: wallet and rewards types open their screens even when a videoId is
        // present.
        when {
            WALLET.contains(n.type) ->
                ctx.startActivity(Intent(ctx, WalletActivity::class.java))
            REWARDS.contains(n.type) ->
                ctx.startActivity(Intent(ctx, RewardsActivity::class.java))
            // Video types without a videoId fall through and have no tap action.
            n.videoId != null && n.type in VIDEO_TYPES ->
                VideoViewerActivity.open(ctx, n.videoId, n.type in VIDEO_COMMENT_TYPES)
            // A raised hand is news for the class's host, so that one opens the room as host.
            n.liveClassId != null && n.type in LIVE ->
                LiveRoomActivity.open(ctx, n.liveClassId, n.type == "live_hand_raised")
            // Followers can only be listed for a signed-in user. Without an id, the notification
            // has no tap action.
            n.type == "new_follower" && myId != null ->
                ctx.startActivity(PeopleListActivity.intent(ctx, "followers", myId))
            else -> return false
        }
        return true
    }
}
