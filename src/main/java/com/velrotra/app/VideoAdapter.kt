package com.velrotra.app

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation
import com.velrotra.app.databinding.ItemVideoBinding

/**
 * VideoAdapter — one card per video, with user actions forwarded through [Callbacks].
 * Binding only shows the poster; the player view is always detached here.
 */
class VideoAdapter(val cb: Callbacks) : RecyclerView.Adapter<VideoAdapter.VH>() {

    class VH(val b: ItemVideoBinding) : RecyclerView.ViewHolder(b.root)

    interface Callbacks {
        fun onTap(pos: Int)                  // single tap on the player
        fun onDoubleTap(pos: Int)            // double tap on the player
        fun onLike(pos: Int)
        fun onComments(pos: Int)
        fun onShare(pos: Int)
        fun onSave(pos: Int)
        fun onFollow(pos: Int)
        fun onProfile(pos: Int)
        fun onMore(pos: Int)
        fun onMute()                         // global mute toggled
    }

    var items: List<VideosRepository.Video> = emptyList()
    var muted = false

    // Player height for the card at shrunkPos when set (> 0); every other card is sized
    // square by screen width.
    var shrunkHeight = 0
    /**
     * -1 means no card is shrunk.
     */
    var shrunkPos = -1

    companion object {
        // Payload key for partial rebinds — the actions column only, so a like tap doesn't
        // rebuild the title block + description.
        const val ACTIONS = "actions"
    }

    /**
     * Replaces the whole list and fully rebinds every visible row.
     */
    fun submit(list: List<VideosRepository.Video>) { items = list; notifyDataSetChanged() }
    fun refreshActions(pos: Int) = notifyItemChanged(pos, ACTIONS)
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): VH {
        val b = ItemVideoBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val vh = VH(b)
        // Read at click time rather than captured, because the holder is reused for other rows. It
        // is negative (NO_POSITION) while the row is being removed or rebound, so every handler
        // below drops the click in that case.
        fun pos() = vh.bindingAdapterPosition
        // Touch layer on the player: the detector tells single taps from double taps.
        val gesture = android.view.GestureDetector(parent.context,
            object : android.view.GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent) = true
                // This fires only after the double-tap timeout passes with no second tap. A double
                // tap never also produces onTap, but single taps arrive with a short delay.
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    vh.bindingAdapterPosition.takeIf { it >= 0 }?.let { cb.onTap(it) }
                    return true
                }
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    vh.bindingAdapterPosition.takeIf { it >= 0 }?.let { cb.onDoubleTap(it) }
                    return true
                }
            })
        // Always returns true, so every touch on playerWrap is consumed here. The detector sees
        // the whole down/up stream, and children of the wrap never get their own clicks.
        b.playerWrap.setOnTouchListener { _, e -> gesture.onTouchEvent(e); true }

        b.likeBtn.setOnClickListener     { pos().takeIf { it >= 0 }?.let(cb::onLike) }
        b.commentBtn.setOnClickListener  { pos().takeIf { it >= 0 }?.let(cb::onComments) }
        b.shareBtn.setOnClickListener    { pos().takeIf { it >= 0 }?.let(cb::onShare) }
        b.saveBtn.setOnClickListener     { pos().takeIf { it >= 0 }?.let(cb::onSave) }
        b.follow.setOnClickListener      { pos().takeIf { it >= 0 }?.let(cb::onFollow) }
        b.more.setOnClickListener        { pos().takeIf { it >= 0 }?.let(cb::onMore) }
        b.avatarFrame.setOnClickListener { pos().takeIf { it >= 0 }?.let(cb::onProfile) }
        b.nameBlock.setOnClickListener   { pos().takeIf { it >= 0 }?.let(cb::onProfile) }
        // Mute is global, so no position is passed.
        b.mute.setOnClickListener        { cb.onMute() }
        // Desc expand/collapse
        b.desc.setOnClickListener { b.desc.maxLines = if (b.desc.maxLines == 2) Int.MAX_VALUE else 2 }
        return vh
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        val v = items[position]
        val b = h.b

        // Header
        b.avatar.text = v.authorInitials
        // Photo over the initials when the author has one.
        if (!v.authorAvatar.isNullOrBlank()) {
            b.avatarImage.visibility = View.VISIBLE
            b.avatarImage.load(v.authorAvatar) { transformations(CircleCropTransformation()) }
        } else {
            b.avatarImage.visibility = View.GONE
        }
        b.name.text = v.authorName
        b.verified.visibility = if (v.verified) View.VISIBLE else View.GONE
        b.sub.text = VideosRepository.timeAgo(v.createdAt)
        b.follow.visibility = if (v.mine) View.GONE else View.VISIBLE
        styleFollow(b, v)

        // Description — hashtags in purple
        if (v.text.isBlank()) {
            b.desc.visibility = View.GONE
        } else {
            b.desc.visibility = View.VISIBLE
            // Recycled views may still be expanded from a previous row.
            b.desc.maxLines = 2
            val sp = SpannableString(v.text)
            // range.last is inclusive, so the span end adds 1. In "hi #fun" the match is 3..6 and
            // the span covers 3 until 7.
            Regex("#\\w+").findAll(v.text).forEach { m ->
                sp.setSpan(ForegroundColorSpan(Color.parseColor("#B388FF")), m.range.first, m.range.last + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            b.desc.text = sp
        }

        // Player height: the target height for shrunkPos, otherwise the screen width.
        val targetH = if (position == shrunkPos && shrunkHeight > 0) shrunkHeight
                      else b.root.resources.displayMetrics.widthPixels
        // Assigning the params back makes the view lay out again. Mutating the height alone would
        // not, so a recycled card would keep its old height.
        b.playerWrap.layoutParams = b.playerWrap.layoutParams.also { it.height = targetH }

        // Reset per-bind transient state (recycled views keep old surfaces/animations otherwise)
        b.thumb.visibility = View.VISIBLE                 // poster
        b.thumb.load(thumbFor(v)) { crossfade(true) }
        // The poster shows by default; a player is attached only after binding.
        b.playerView.player = null
        b.playIcon.visibility = View.GONE
        b.heartBurst.visibility = View.GONE
        b.progress.progress = 0
        b.mute.setImageResource(if (muted) R.drawable.ic_v_volume_off else R.drawable.ic_v_volume_on)

        bindActions(h, v)
    }

    // Partial rebind — counts and toggle states only (like/save/follow): no title rebuild, no
    // description span work, no thumbnail request.
    override fun onBindViewHolder(h: VH, position: Int, payloads: MutableList<Any>) {
        // A plain rebind arrives with empty payloads and goes to the full bind via super. An
        // unrelated payload does too.
        if (payloads.contains(ACTIONS)) {
            val v = items[position]
            bindActions(h, v)
            // Follow is restyled because follow toggles are refreshed through the same payload.
            // Its visibility is not updated here.
            styleFollow(h.b, v)
        } else super.onBindViewHolder(h, position, payloads)
    }

    private fun styleFollow(b: ItemVideoBinding, v: VideosRepository.Video) {
        b.follow.text = if (v.following) "Following" else "Follow"
        b.follow.setBackgroundResource(if (v.following) R.drawable.v_following_bg else R.drawable.v_follow_bg)
        b.follow.setTextColor(Color.parseColor(if (v.following) "#B9B3CC" else "#B388FF"))
    }

    private fun bindActions(h: VH, v: VideosRepository.Video) {
        val b = h.b
        b.likeBtnIcon.setImageResource(if (v.liked) R.drawable.ic_v_heart_filled else R.drawable.ic_v_heart)
        b.likeBtnIcon.setColorFilter(Color.parseColor(if (v.liked) "#FF4D6D" else "#FFFFFF"))
        b.likeCount.text = VideosRepository.count(v.likes)
        b.commentCount.text = VideosRepository.count(v.comments)
        b.shareCount.text = VideosRepository.count(v.shares)
        b.saveBtnIcon.setImageResource(if (v.saved) R.drawable.ic_v_bookmark_filled else R.drawable.ic_v_bookmark)
        b.saveBtnIcon.setColorFilter(Color.parseColor(if (v.saved) "#B388FF" else "#FFFFFF"))
        b.saveCount.text = VideosRepository.count(v.saves)
        b.viewCount.text = VideosRepository.count(v.views)
    }

    override fun onViewRecycled(h: VH) {
        // Detached before super so a recycled holder never keeps another card's player.
        h.b.playerView.player = null   // detach any player from the recycled holder
        super.onViewRecycled(h)
    }

    /** Poster frame = thumb column if present, else Cloudinary's own first-frame transform. */
    private fun thumbFor(v: VideosRepository.Video): String? {
        // An example is ".../video/upload/v1/a.mp4" → ".../video/upload/so_0/v1/a.jpg". Every
        // matching segment is rewritten. A last path segment without a dot just gets ".jpg" appended.
        if (!v.thumb.isNullOrBlank()) return v.thumb
        // Cloudinary-hosted video → insert a frame transform at t=0, output jpg
        return if (v.url.contains("/video/upload/"))
            v.url.replace("/video/upload/", "/video/upload/so_0/")
                .let { u -> if ('.' in u.substringAfterLast('/')) u.substringBeforeLast('.') else u } + ".jpg"
        else null
    }
}
