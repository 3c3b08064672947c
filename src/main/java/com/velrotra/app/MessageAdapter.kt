package com.velrotra.app

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.CircleCropTransformation

import com.velrotra.app.databinding.ItemMessageBinding

import java.util.WeakHashMap

/**
 * Chat list adapter. Rows are laid out by sender (`me` decides which side) and rebound in full on
 * every change, except audio-only payloads.
 */
class MessageAdapter(
    private val me: String,
    private val onLongPress: (ChatRepository.Message) -> Unit,
    private val onReaction: (ChatRepository.Message, String) -> Unit,
    private val onQuoteClick: (String) -> Unit,
    private val onOpenMedia: (List<MediaItem>, Int) -> Unit,
    private val onOpenPdf: (String) -> Unit,
    private val onAudio: (ChatRepository.Message) -> Unit,
    // Resolves a user's avatar URL for reaction chips; none by default.
    private val avatarOf: (String) -> String? = { null },
) : RecyclerView.Adapter<MessageAdapter.VH>() {

    private var items: List<ChatRepository.Message> = emptyList()
    // messageId → emoji → userIds that reacted
    private var reactions: Map<String, Map<String, List<String>>> = emptyMap()
    // Seek targets (fraction of the note) requested while a voice note
    // could not be seeked directly; kept until taken.
    private val pendingSeek = HashMap<String, Float>()
    // Removing makes each stored seek usable once. With nothing stored this returns 0f, the start.
    fun takePendingSeek(id: String): Float = pendingSeek.remove(id) ?: 0f

    // The highlighted message; its row gets a tinted background.
    private var highlightId: String? = null
    fun highlight(id: String?) {
        // Every change rebinds all rows, so an unchanged id returns early.
        if (id == highlightId) return
        highlightId = id
        notifyDataSetChanged()
    }

    fun submit(list: List<ChatRepository.Message>): Boolean {
        // List equality compares elements, so an equal new list skips the full rebind. False tells
        // the caller nothing was applied.
        if (list == items) return false
        items = list
        notifyDataSetChanged()
        return true
    }

    fun submitReactions(map: Map<String, Map<String, List<String>>>) {
        if (map == reactions) return
        reactions = map
        notifyDataSetChanged()
    }

    fun reactionsFor(messageId: String): Map<String, List<String>>? = reactions[messageId]

    class VH(val b: ItemMessageBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = ItemMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Cap the text at 72% of the screen width.
        val cap = (parent.resources.displayMetrics.widthPixels * 0.72f).toInt()
        v.text.maxWidth = cap
        v.quoteText.maxWidth = cap
        return VH(v)
    }

    override fun getItemCount() = items.size

    // A quoted message is stored as "@Name: content" for text and
    // "[file:<type>]content" for media. Recover the sender name and show
    // a readable label instead of the raw marker.
    private val atRegex = Regex("^@([^:]+):\\s*(.*)$", RegexOption.DOT_MATCHES_ALL)
    // Returns (sender name, label). The name is "" when the "@Name:" prefix is absent, and the
    // caller hides the name view then.
    private fun parseQuote(raw: String): Pair<String, String> {
        var name = ""
        var body = raw
        atRegex.find(body)?.let {
            name = it.groupValues[1]
            body = it.groupValues[2]
        }
        if (body.startsWith("[file:")) {
            val end = body.indexOf(']')
            // Since body starts with "[file:", a found ']' is at index 6 or later. With no ']' the
            // raw text is shown unchanged.
            if (end > 0) {
                // 6 is the length of "[file:". For example, "[file:image]" gives type "image" and
                // an empty rest, so the photo label is used.
                val type = body.substring(6, end)
                val rest = body.substring(end + 1)
                body = rest.ifBlank {
                    when (type) {
                        "image" -> "\uD83D\uDCF7 Photo"
                        "video" -> "\uD83C\uDFA5 Video"
                        "audio" -> "\uD83C\uDFA4 Voice note"
                        else -> "Attachment"
                    }
                }
            }
        }
        return name to body
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        val b = holder.b
        val mine = m.senderId == me

        (b.bubble.layoutParams as FrameLayout.LayoutParams).apply {
            gravity = if (mine) Gravity.END else Gravity.START
            // Assigning the params back requests a layout. Mutating them in place would not apply
            // the new gravity.
            b.bubble.layoutParams = this
        }
        b.bubble.setBackgroundResource(if (mine) R.drawable.bubble_mine else R.drawable.bubble_theirs)
        b.bubble.setOnLongClickListener { onLongPress(m); true }

        b.forwardedLabel.isVisible = m.forwarded

        val reply = m.replyToContent
        if (!reply.isNullOrBlank()) {
            val (name, body) = parseQuote(reply)
            b.quote.isVisible = true
            b.quoteName.text = name
            b.quoteName.isVisible = name.isNotEmpty()
            b.quoteText.text = body
            b.quote.setOnClickListener { m.replyToId?.let(onQuoteClick) }
        } else {
            b.quote.isVisible = false
        }

        // Must run before applyMediaLayout, which reads the visibility that bindMedia and
        // bindReactions set.
        bindMedia(b, m)
        // Long-press must reach the bubble from any part of it. The media
        // and quote views have their own click listeners and consume the
        // touch, so each gets the same long-press as the bubble.
        val longPress = View.OnLongClickListener { onLongPress(m); true }
        arrayOf<View>(
            b.mediaImage, b.videoWrap, b.pdfCard,
            b.audioBtn, b.audioRow, b.quote, b.mediaCount,
        ).forEach { it.setOnLongClickListener(longPress) }

        // An unknown file type without text falls back to a plain label.
        val isAttachment = m.fileType == "image" || m.fileType == "video" ||
            m.fileType == "pdf" || m.fileType == "audio" || m.fileType == "multi"
        val text = when {
            m.content.isNotBlank() -> m.content
            // Known attachment types with no caption hide the text view, because "" is treated as
            // empty below.
            m.fileType != null && isAttachment -> ""
            m.fileType != null -> "[Attachment]"
            else -> ""
        }
        b.text.text = text
        b.text.isVisible = text.isNotEmpty()
        bindReactions(b, m)

        val time = Ui.clock(Ui.parseIso(m.createdAt))
        val edited = if (m.edited) "edited  " else ""
        // The highlighted message gets a tinted row background.
        b.root.setBackgroundColor(if (m.id == highlightId) 0x33B388FF else 0x00000000)

        if (mine && m.pending) {
            // Upload in progress: no tick, just a clock icon.
            val marker = "$edited$time  \u200B"
            // The trailing zero-width space is only a slot. The ImageSpan replaces that last
            // character with the clock icon.
            val span = SpannableString(marker)
            ContextCompat.getDrawable(b.root.context, R.drawable.ic_msg_clock)
                ?.mutate()?.also { d ->
                    d.setTint(Color.parseColor("#B8B3C7"))
                    val size = b.root.dp(13)
                    d.setBounds(0, 0, size, size)
                    span.setSpan(
                        ImageSpan(d, ImageSpan.ALIGN_BASELINE),
                        marker.length - 1, marker.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            b.meta.text = span
        } else if (mine) {
            // Two ticks once seen, one tick before that.
            val tick = if (m.seen) "\u2713\u2713" else "\u2713"
            val full = "$edited$time  $tick"
            val span = SpannableString(full)
            if (m.seen) {
                // Only the tick characters are coloured. For "10:42  ✓✓" the span covers the last
                // two chars.
                span.setSpan(
                    ForegroundColorSpan(Color.parseColor("#B388FF")),
                    full.length - tick.length, full.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            b.meta.text = span
        } else {
            b.meta.text = "$edited$time"
        }

        applyMediaLayout(b, m, text)
    }

    // Sets the margins only when the view sits in a LinearLayout.
    private fun android.view.View.margins(l: Int, t: Int, r: Int, bt: Int) {
        (layoutParams as? LinearLayout.LayoutParams)?.let {
            it.setMargins(l, t, r, bt)
            layoutParams = it
        }
    }

    // Weak keys let entries go when a view is collected.
    private val origScale = WeakHashMap<ImageView, ImageView.ScaleType>()

    // Media bubbles go edge-to-edge with the caption underneath; text-only
    // bubbles keep their normal padding and content width.
    private fun applyMediaLayout(b: ItemMessageBinding, m: ChatRepository.Message, text: String) {
        // Views are recycled, so every bind sets all of the layout again.
        val hasMedia = b.mediaImage.isVisible || b.videoWrap.isVisible
        // A visible count means more than one item, so a hidden count means exactly one.
        val singleMedia = hasMedia && !b.mediaCount.isVisible
        val hasQuote = b.quote.isVisible
        // Remember each image view's original scale type so a recycled
        // view gets it back.
        val defaultScale = origScale.getOrPut(b.mediaImage) { b.mediaImage.scaleType }
        // "Bare" media: a single item with no caption, no quote and not
        // forwarded.
        val bare = singleMedia && text.isEmpty() && !hasQuote && !m.forwarded
        val hasReactions = b.reactions.isVisible
        val freeFloat = bare && !hasReactions
        b.mediaImage.scaleType =
            if (bare) ImageView.ScaleType.CENTER_CROP else defaultScale

        val sw = b.root.resources.displayMetrics.widthPixels
        val cap = (sw * 0.72f).toInt()
        val footerLp = b.footer.layoutParams as LinearLayout.LayoutParams
        if (hasMedia) {
            // Media width: 260dp, at most 70% of the screen.
            val media = minOf(b.root.dp(260), (sw * 0.70f).toInt())
            val pad = b.root.dp(14)
            b.bubble.setPadding(0, 0, 0, 0)
            b.bubble.clipToOutline = true
            b.bubble.layoutParams = b.bubble.layoutParams.apply { width = media }
            for (v in arrayOf(b.mediaImage, b.videoWrap)) {
                v.setBackgroundResource(0)
                // Explicit square: CENTER_CROP on a view still reporting
                // WRAP would size itself from the intrinsic ratio instead.
                (v.layoutParams as LinearLayout.LayoutParams).apply {
                    width = media; height = media; setMargins(0, 0, 0, 0)
                    v.layoutParams = this
                }
            }
            b.forwardedLabel.margins(pad, b.root.dp(8), pad, b.root.dp(2))
            b.quote.margins(b.root.dp(8), b.root.dp(8), b.root.dp(8), b.root.dp(6))
            // The quote box gets 8dp side margins plus inner space. 46dp is taken off so its text
            // fits the media width.
            b.quoteText.maxWidth = media - b.root.dp(46)
            b.mediaCount.margins(pad, b.root.dp(4), pad, 0)
            b.text.maxWidth = media - pad * 2
            b.text.margins(pad, b.root.dp(8), pad, 0)
            // The divider above the reactions shows only when there are any.
            b.reactionDivider.margins(pad, b.root.dp(6), pad, 0)
            b.reactionDivider.isVisible = hasReactions
            if (freeFloat) {
                // Bare media without reactions: the timestamp floats as a
                // pill over the bottom end of the image.
                footerLp.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                // The negative top margin pulls the footer up 26dp so it overlaps the image's
                // bottom edge.
                footerLp.setMargins(0, -b.root.dp(26), b.root.dp(8), b.root.dp(8))
                b.footer.setBackgroundResource(R.drawable.media_meta_bg)
                b.footer.setPadding(b.root.dp(8), b.root.dp(2), b.root.dp(8), b.root.dp(2))
            } else {
                // Otherwise the timestamp sits below the media.
                footerLp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                footerLp.setMargins(pad, b.root.dp(4), pad, b.root.dp(8))
                b.footer.background = null
                b.footer.setPadding(0, 0, 0, 0)
            }
        } else {
            b.bubble.setPadding(b.root.dp(14), b.root.dp(10), b.root.dp(14), b.root.dp(8))
            b.bubble.clipToOutline = false
            b.bubble.layoutParams = b.bubble.layoutParams.apply {
                width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            for (v in arrayOf(b.mediaImage, b.videoWrap)) v.setBackgroundResource(R.drawable.media_round)
            b.forwardedLabel.margins(0, 0, 0, b.root.dp(2))
            b.quote.margins(0, 0, 0, b.root.dp(6))
            b.quoteText.maxWidth = cap
            b.mediaCount.margins(0, 0, 0, b.root.dp(4))
            b.text.maxWidth = cap
            b.text.margins(0, 0, 0, 0)
            // Divider only with reactions.
            b.reactionDivider.margins(0, b.root.dp(6), 0, 0)
            b.reactionDivider.isVisible = hasReactions
            footerLp.width = ViewGroup.LayoutParams.MATCH_PARENT
            footerLp.setMargins(0, b.root.dp(4), 0, 0)
            b.footer.background = null
            b.footer.setPadding(0, 0, 0, 0)
        }
        b.footer.layoutParams = footerLp
    }

    // An audio payload re-binds just the audio row instead of the whole
    // bubble.
    override fun onBindViewHolder(
        holder: VH, position: Int, payloads: MutableList<Any>,
    ) {
        // Only the audio payload takes the partial path. Other payloads fall through to a full
        // bind.
        if (payloads.isNotEmpty() && payloads.contains(AUDIO_PAYLOAD)) {
            bindAudio(holder.b, items[position])
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    private fun bindMedia(
        b: ItemMessageBinding,
        m: ChatRepository.Message,
    ) {
        b.mediaImage.isVisible = false
        b.videoWrap.isVisible = false
        b.pdfCard.isVisible = false
        b.audioRow.isVisible = false
        b.mediaCount.isVisible = false

        // Voice notes skip Media.parse and the media views entirely.
        if (m.fileType == "audio") {
            bindAudio(b, m)
            return
        }

        // The bubble shows the first item; the rest open in the viewer.
        val items = Media.parse(m.fileType, m.fileUrl)
        if (items.isEmpty()) return
        val item = items[0]

        when (item.type) {
            "image" -> {
                b.mediaImage.isVisible = true
                b.mediaImage.load(Media.thumb(item)) { crossfade(true) }
                b.mediaImage.setOnClickListener { onOpenMedia(items, 0) }
            }
            "video" -> {
                b.videoWrap.isVisible = true
                b.videoThumb.load(Media.thumb(item)) { crossfade(true) }
                b.videoWrap.setOnClickListener { onOpenMedia(items, 0) }
            }
            else -> {
                b.pdfCard.isVisible = true
                b.pdfName.text = item.name.ifBlank { "PDF document" }
                b.pdfCard.setOnClickListener {
                    // A single PDF opens directly. Several items go to the viewer at the first
                    // one.
                    if (items.size == 1) onOpenPdf(item.url) else onOpenMedia(items, 0)
                }
            }
        }
        if (items.size > 1) {
            b.mediaCount.isVisible = true
            // For 3 items this shows "+2 more".
            b.mediaCount.text = "+${items.size - 1} more"
        }
    }

    // A voice note row: play button, slider, duration. The slider shows
    // how far in we are and lets you jump to a spot.
    private fun bindAudio(b: ItemMessageBinding, m: ChatRepository.Message) {
        b.audioRow.isVisible = true
        val playing = VoiceNotePlayer.currentId == m.id && VoiceNotePlayer.playing
        b.audioBtn.setImageResource(
            if (playing) R.drawable.ic_pause else R.drawable.ic_play_arrow
        )

        val active = VoiceNotePlayer.currentId == m.id
        // When the player reports no duration, or this note isn't current, the stored seconds are
        // used. For example, 12 becomes 12000 ms.
        val total = (if (active) VoiceNotePlayer.durationMs() else 0)
            .let { if (it <= 0) (m.fileDuration ?: 0) * 1000 else it }
        val now = if (active) VoiceNotePlayer.positionMs() else 0
        // A seek requested while this note isn't the current one.
        val wanted: Float = if (active) 0f else pendingSeek[m.id] ?: 0f

        // Don't move the slider while the user's finger is on it.
        if (draggingId != m.id) {
            b.audioProgress.progress = when {
                // Progress is in thousandths. For example, 3000 of 12000 ms gives 250. Multiplying
                // as Long keeps the product from overflowing Int.
                total > 0 && active -> (now * 1000L / total).toInt()
                else -> (wanted * 1000).toInt()
            }
            val shown = when {
                playing -> now.toLong()
                // A stored fraction of 0.25 on a 12000 ms note shows 3000 ms. When idle and
                // unseeked, the full length is shown.
                wanted > 0f -> (wanted * total).toLong()
                else -> total.toLong()
            }
            b.audioTime.text = Ui.duration(shown)
        }

        b.audioBtn.setOnClickListener { onAudio(m) }
        b.audioProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                // `total` is captured at bind time. A 0 total leaves the label alone while
                // dragging.
                if (fromUser && total > 0) {
                    b.audioTime.text = Ui.duration(p * total / 1000L)
                }
            }
            override fun onStartTrackingTouch(s: SeekBar) { draggingId = m.id }
            override fun onStopTrackingTouch(s: SeekBar) {
                draggingId = null
                val frac = s.progress / 1000f
                // If this note isn't the current one or the seek fails,
                // keep the fraction for later.
                if (VoiceNotePlayer.currentId != m.id ||
                    !VoiceNotePlayer.seekTo(m.id, (VoiceNotePlayer.durationMs() * frac).toInt())
                ) {
                    // Read back on the next bind as `wanted`, and consumed by takePendingSeek.
                    pendingSeek[m.id] = frac
                }
            }
        })
    }

    // The message whose slider the user is dragging, so a re-bind doesn't
    // snap the slider back under their finger.
    private var draggingId: String? = null

    private fun bindReactions(b: ItemMessageBinding, m: ChatRepository.Message) {
        val r = reactions[m.id]
        // Cleared before any early return so a recycled row never shows another message's chips.
        b.reactions.removeAllViews()
        if (r.isNullOrEmpty()) { b.reactions.isVisible = false; return }
        var any = false
        r.forEach { (emoji, who) ->
            if (who.isEmpty()) return@forEach
            any = true
            val iReacted = who.contains(me)
            // Chip: the emoji with its count, then the first reactor's avatar.
            val chip = LinearLayout(b.root.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                val pad = b.root.dp(8)
                setPadding(pad, b.root.dp(3), b.root.dp(5), b.root.dp(3))
                setBackgroundResource(
                    if (iReacted) R.drawable.reaction_chip_mine_bg
                    else R.drawable.reaction_chip_bg
                )
            }
            chip.addView(TextView(b.root.context).apply {
                // The count is list entries, so a repeated user id counts twice.
                text = "$emoji ${who.size}"
                textSize = 13f
                setTextColor(android.graphics.Color.WHITE)
            })

            val size = b.root.dp(18)
            val avatar = ImageView(b.root.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    marginStart = b.root.dp(5)
                }
            }
            // Safe because empty lists were skipped above. Only the first user's avatar is shown.
            val url = avatarOf(who[0])
            if (!url.isNullOrBlank()) {
                avatar.load(url) { transformations(CircleCropTransformation()) }
            } else {
                avatar.setBackgroundResource(R.drawable.circle_purple)
            }
            chip.addView(avatar)

            chip.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = b.root.dp(4) }

            chip.setOnClickListener { onReaction(m, emoji) }
            // Chips consume touches, so they repeat the bubble's long-press.
            chip.setOnLongClickListener { onLongPress(m); true }
            b.reactions.addView(chip)
        }
        b.reactions.isVisible = any
    }

    companion object {
        const val AUDIO_PAYLOAD = "audio"
    }
}
