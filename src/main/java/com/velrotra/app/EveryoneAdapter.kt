/*
 * Feeds a two-column RecyclerView grid from a list of ERow values: a hero banner, a request-count
 * header, incoming request rows, user cards, skeleton placeholders and an empty state.
 * getItemViewType maps each ERow subtype to a view type, onCreateViewHolder inflates the matching
 * binding, and onBindViewHolder binds it again by the same subtype, sending taps to the Callbacks
 * passed in. spanFor gives 1 for cards and skeletons and 2 for every other row and for
 * out-of-range positions. User cards fade and slide in when attached, and detaching cancels that
 * animation and restores alpha and offset.
 */
package com.velrotra.app

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.velrotra.app.databinding.ItemDiscoverCardBinding
import com.velrotra.app.databinding.ItemDiscoverSkeletonBinding
import com.velrotra.app.databinding.ItemEveryoneEmptyBinding
import com.velrotra.app.databinding.ItemEveryoneHeroBinding
import com.velrotra.app.databinding.ItemEveryoneRequestBinding
import com.velrotra.app.databinding.ItemEveryoneRequestsHeaderBinding

/**
 * Adapter for the Everyone tab. Handles a full-width hero + requests-header
 * row (spanSize 2) and 2-column user cards interleaved.
 */
internal class EveryoneAdapter(
    private val cb: Callbacks,
    private val meSchool: () -> String      // current user's school for the "From your school" label
) : ListAdapter<ERow, RecyclerView.ViewHolder>(DIFF) {

    /**
     * Every user action on a row is forwarded here; the View passed to onConnect and onAccept is
     * the tapped button itself.
     */
    interface Callbacks {
        fun onOpenProfile(p: EveryoneRepository.Person)
        fun onConnect(p: EveryoneRepository.Person, v: View)
        fun onMessage(p: EveryoneRepository.Person)
        fun onAccept(inc: EveryoneRepository.Incoming, v: View)
        fun onDecline(inc: EveryoneRepository.Incoming)
        fun onAvatar(p: EveryoneRepository.Person)   // tap an incoming request's avatar
    }

    // user cards + skeletons = 1 column; everything else = full width
    fun spanFor(position: Int): Int =
        if (position in 0 until itemCount) when (getItem(position)) {
            is ERow.UserCard, is ERow.Skeleton -> 1
            else -> 2
        } else 2

    /**
     * View type ids returned by getItemViewType; any id not matched in onCreateViewHolder falls
     * through to the empty-state layout.
     */
    private companion object {
        const val T_HERO = 0
        const val T_REQ_HEADER = 1
        const val T_REQ = 2
        const val T_USER = 3
        const val T_EMPTY = 4
        const val T_SKELETON = 5

        /**
         * Single-instance rows (Hero, ReqHeader, Empty) always match their own kind so they update
         * in place; requests match by reqId, cards by person id, skeletons by their index n, and
         * rows of different kinds never match.
         */
        val DIFF = object : DiffUtil.ItemCallback<ERow>() {
            override fun areItemsTheSame(a: ERow, b: ERow): Boolean = when {
                a is ERow.Hero && b is ERow.Hero -> true
                a is ERow.ReqHeader && b is ERow.ReqHeader -> true
                a is ERow.Req && b is ERow.Req -> a.inc.reqId == b.inc.reqId
                a is ERow.UserCard && b is ERow.UserCard -> a.p.id == b.p.id
                a is ERow.Empty && b is ERow.Empty -> true
                a is ERow.Skeleton && b is ERow.Skeleton -> a.n == b.n
                else -> false
            }
            // Relies on ERow equality, so a matched row is rebound only when equals reports a
            // change.
            override fun areContentsTheSame(a: ERow, b: ERow): Boolean = a == b
        }
    }

    /**
     * Needs no else branch because these six cases cover every ERow subtype; adding a subtype
     * means adding a case here and in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is ERow.Hero -> T_HERO
        is ERow.ReqHeader -> T_REQ_HEADER
        is ERow.Req -> T_REQ
        is ERow.UserCard -> T_USER
        is ERow.Empty -> T_EMPTY
        is ERow.Skeleton -> T_SKELETON
    }

    // half-width card height: a 4.1:3 portrait sized to the column width
    private fun cardHeight(parent: ViewGroup): Int {
        val dens = parent.resources.displayMetrics.density
        // Before the parent is laid out its width is 0, so the screen width is used instead.
        val grid = (if (parent.width > 0) parent.width else parent.resources.displayMetrics.widthPixels) -
                parent.paddingLeft - parent.paddingRight
        val cell = grid / 2 - (14 * dens).toInt()   // spanCount 2 → width of one cell
        // Example: width 1080, no padding, density 3 gives grid 1080, cell 540 - 42 = 498 and
        // height 498 × 4.1 / 3 = 680.
        return (cell * 4.1f / 3f).toInt()
    }

    /**
     * Holders keep only the root view; each bind recreates the binding with bind() on that root.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            T_HERO -> VH(ItemEveryoneHeroBinding.inflate(inf, parent, false).root)
            T_REQ_HEADER -> VH(ItemEveryoneRequestsHeaderBinding.inflate(inf, parent, false).root)
            T_REQ -> {
                val b = ItemEveryoneRequestBinding.inflate(inf, parent, false)
                // The circular clip is set once per holder here rather than on every bind.
                PostUi.circleClip(b.avatarWrap)
                VH(b.root)
            }
            T_USER -> {
                val b = ItemDiscoverCardBinding.inflate(inf, parent, false)
                // The height is fixed when the holder is created, so existing holders keep it even
                // if the grid width later changes.
                b.root.layoutParams = b.root.layoutParams.apply { height = cardHeight(parent) }
                VH(b.root)
            }
            T_SKELETON -> {
                val b = ItemDiscoverSkeletonBinding.inflate(inf, parent, false)
                b.root.layoutParams = b.root.layoutParams.apply { height = cardHeight(parent) }
                VH(b.root)
            }
            else -> VH(ItemEveryoneEmptyBinding.inflate(inf, parent, false).root)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is ERow.Hero -> {
                val b = ItemEveryoneHeroBinding.bind(holder.itemView)
                // Deferred with post so the text is set and laid out; measureText gives its pixel
                // width so the horizontal gradient spans exactly the text and is clamped beyond
                // it.
                b.grad.post {
                    val w = b.grad.paint.measureText(b.grad.text.toString())
                    b.grad.paint.shader = LinearGradient(
                        0f, 0f, w, 0f,
                        Color.parseColor("#B98CFF"), Color.parseColor("#8C36FF"),
                        Shader.TileMode.CLAMP
                    )
                    b.grad.invalidate()
                }
            }
            is ERow.ReqHeader -> {
                ItemEveryoneRequestsHeaderBinding.bind(holder.itemView).count.text = item.count.toString()
            }
            is ERow.Req -> {
                val b = ItemEveryoneRequestBinding.bind(holder.itemView)
                bindRequest(b, item.inc)
            }
            is ERow.UserCard -> bindCard(ItemDiscoverCardBinding.bind(holder.itemView), item)
            else -> Unit
        }
    }

    private fun bindRequest(b: ItemEveryoneRequestBinding, inc: EveryoneRepository.Incoming) {
        val p = inc.sender
        b.name.text = p.name
        b.avatarText.text = p.initials
        if (p.avatarUrl != null) {
            b.avatarImage.visibility = View.VISIBLE
            val wanted = p.avatarUrl
            // The URL is cached in the view's tag so rebinding the same person does not start a
            // new load; the tag is cleared below when there is no URL so a later URL loads again.
            if (b.avatarImage.tag != wanted) {
                b.avatarImage.tag = wanted
                b.avatarImage.load(wanted)
            }
        } else {
            b.avatarImage.visibility = View.GONE
            b.avatarImage.tag = null
        }
        val mine = meSchool()
        // A blank check on both sides stops two empty schools from matching; e.g. both "North
        // High" gives the school label, sender school blank gives "Wants to connect".
        b.ctxLine.text = when {
            p.school.isNotBlank() && mine.isNotBlank() && p.school == mine -> "📍 From your school"
            p.school.isNotBlank() -> p.school
            else -> "Wants to connect"
        }
        // Re-enables and relabels Accept on every bind so a recycled row starts from its default
        // state, whatever was done to the button before.
        b.accept.isEnabled = true; (b.accept as TextView).text = "Accept"
        b.avatarWrap.setOnClickListener { cb.onAvatar(p) }
        b.info.setOnClickListener { cb.onOpenProfile(p) }
        b.accept.setOnClickListener { cb.onAccept(inc, it) }
        b.decline.setOnClickListener { cb.onDecline(inc) }
    }

    private fun bindCard(b: ItemDiscoverCardBinding, item: ERow.UserCard) {
        val p = item.p
        b.name.text = p.name
        if (p.avatarUrl != null) {
            b.img.visibility = View.VISIBLE
            val wanted = p.avatarUrl
            if (b.img.tag != wanted) {
                b.img.tag = wanted
                b.img.load(wanted) { crossfade(true) }
            }
        } else {
            b.img.visibility = View.GONE
            b.img.tag = null
        }
        b.noImg.text = p.initials
        // Graduates show "Graduated" instead of a class. Below, department and class are joined
        // with " · " and the school goes on a second line: "Math", "10", "X" gives "Math · 10\nX";
        // with both blank only the school shows.
        val classLabel = if (p.schoolType == "graduated") "Graduated" else p.cls
        // system accounts get a fixed description instead of real-user detail lines
        b.sub.text = if (p.isSystem) "Official Velrotra Community Account"
                     else listOf(p.department, classLabel).filter { it.isNotBlank() }.joinToString(" · ")
            .let { main ->
                if (main.isEmpty()) p.school
                else if (p.school.isEmpty()) main
                else "$main\n${p.school}"
            }
        // A new rounded drawable is made per bind; Color.parseColor throws
        // IllegalArgumentException if the tag's bg or fg string is malformed.
        b.tagChip.background = GradientDrawable().apply {
            cornerRadius = 20 * b.root.resources.displayMetrics.density; setColor(Color.parseColor(item.tag.bg))
        }
        b.tagChip.setTextColor(Color.parseColor(item.tag.fg))
        b.tagChip.text = item.tag.label
        b.newTag.visibility = if (item.isNew) View.VISIBLE else View.GONE
        // Badges are hidden when the list is empty and otherwise joined with three spaces.
        b.badges.visibility = if (p.badges.isEmpty()) View.GONE else View.VISIBLE
        b.badges.text = p.badges.joinToString("   ") { "${it.icon} ${it.label}" }

        b.btn.apply {
            // Status 3 only hides the button and leaves its old text and listener in place;
            // branches 2 and else set a listener, which makes the button clickable again after
            // status 1 turned it off.
            when (item.status) {
                1 -> {   // request already sent
                    visibility = View.VISIBLE; text = "Requested"
                    setBackgroundResource(R.drawable.btn_sent_bg)
                    setTextColor(Color.parseColor("#999999"))
                    setOnClickListener(null); isClickable = false
                }
                2 -> {   // already connected
                    visibility = View.VISIBLE; text = "💬  Message"
                    setBackgroundResource(R.drawable.btn_msg_bg); setTextColor(Color.WHITE)
                    setOnClickListener { cb.onMessage(p) }
                }
                3 -> visibility = View.GONE
                else -> {
                    visibility = View.VISIBLE; text = "＋  Connect"
                    setBackgroundResource(R.drawable.btn_connect_bg)
                    setTextColor(Color.parseColor("#D6C2FF"))
                    setOnClickListener { cb.onConnect(p, it) }
                }
            }
        }
        // The button has its own listener, so taps on it are handled there and do not open the
        // profile.
        b.root.setOnClickListener { cb.onOpenProfile(p) }
    }

    // staggered fade-and-slide entry animation for user cards
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Only user cards animate; skeletons and other rows appear at once.
        if (holder.itemViewType != T_USER) return
        val itemView = holder.itemView
        val dens = itemView.resources.displayMetrics.density
        // Any running animation is cancelled first so the start state below is not overwritten.
        itemView.animate().cancel()
        itemView.alpha = 0f
        itemView.translationY = 28f * dens
        // Staggers cards in groups of eight: position 10 gives 10 % 8 × 35 = 70 ms, the longest
        // delay is 245 ms, and an unknown position (-1) is treated as 0.
        val delay = ((holder.bindingAdapterPosition.coerceAtLeast(0)) % 8 * 35L)
        itemView.animate()
            .alpha(1f).translationY(0f)
            .setStartDelay(delay).setDuration(420L)
            .setInterpolator(DecelerateInterpolator()).start()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Resetting here means a card detached mid-animation is never reused while still
        // transparent or offset.
        holder.itemView.animate().cancel(); holder.itemView.alpha = 1f; holder.itemView.translationY = 0f
    }

    /**
     * Plain holder; all view lookups go through the bindings in onBindViewHolder.
     */
    private class VH(v: View) : RecyclerView.ViewHolder(v)
}
