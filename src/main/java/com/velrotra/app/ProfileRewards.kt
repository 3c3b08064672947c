/*
 * Builds a profile rewards screen in code, inside a given LinearLayout: a streak banner with a
 * progress bar, a list of streak milestones, a two-column grid of reward cards and a card naming
 * the next streak reward. Each reward counts as earned either because the profile's unlocked set
 * holds its key or because its rule returns true for the profile, friend count and video count.
 * The caller supplies those counts, and the profile fields come from ProfileRepository.Profile.
 * Every build call clears the root and redraws it from its arguments, so the object keeps no state
 * between calls.
 */
package com.velrotra.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The catalog, hint map and milestone list are fixed values, so build's output depends only on its
 * arguments.
 */
object ProfileRewards {

    // ---------- Catalog & rules ----------

    private class Reward(
        val key: String, val icon: String, val name: String, val desc: String,
        // (profile, friends, videos) -> earned?
        val check: (ProfileRepository.Profile, Int, Int) -> Boolean
    )

    /**
     * Returns false for any input, so rewards using it show as earned only when the profile's
     * unlocked set holds their key.
     */
    private val NEVER = { _: ProfileRepository.Profile, _: Int, _: Int -> false }

    /**
     * The order here is the grid order, filled left to right, two cards per row. The keys must
     * match those in HOW and in build's next-reward list.
     */
    private val CATALOG = listOf(
        Reward("always_online", "🟢", "Always Online", "Awarded for maintaining a 30-day activity streak.") { p, _, _ -> p.streak >= 30 },
        Reward("on_fire", "🔥", "On Fire", "Earned after reaching a 100-day streak.") { p, _, _ -> p.streak >= 100 },
        Reward("social_butterfly", "💬", "Social Butterfly", "Connected with 100+ students.") { _, f, _ -> f >= 100 },
        Reward("campus_star", "🎓", "Campus Star", "Received 500+ reactions across posts.", NEVER),
        Reward("study_buddy", "📚", "Study Buddy", "Frequently helps classmates through comments and discussions.", NEVER),
        Reward("creator_in_motion", "🎥", "Creator in Motion", "Uploaded 25+ videos.") { _, _, v -> v >= 25 },
        Reward("night_owl", "🌙", "Night Owl", "Most active between 10 PM and 4 AM.", NEVER),
        Reward("early_bird", "🌅", "Early Bird", "Frequently active between 5 AM and 8 AM.", NEVER),
        Reward("trend_starter", "⚡", "Trend Starter", "Created posts that reached high engagement.", NEVER),
        Reward("friendly_face", "🤝", "Friendly Face", "Maintained a high connection acceptance rate.", NEVER),
        Reward("ai_explorer", "🧠", "AI Explorer", "Used Velrotra AI over 100 times.", NEVER),
        Reward("school_icon", "🏫", "School Icon", "One of the most active members of their school community.", NEVER),
        Reward("velrotra_veteran", "💎", "Velrotra Veteran", "Member for one year with consistent activity.") { p, _, _ ->
            val since = p.createdAt?.let { Ui.parseIso(it) } ?: 0L
            // A missing createdAt gives since = 0, so the reward is not earned. The 365L makes the
            // product Long, which is 31,536,000,000 ms and would overflow Int.
            since > 0 && System.currentTimeMillis() - since >= 365L * 24 * 3600 * 1000
        },
        Reward("campus_legend", "👑", "Campus Legend", "Exclusive reward unlocked after maintaining a 365-day streak.") { p, _, _ -> p.streak >= 365 },
    )

    /**
     * Read by reward key only when showHow is set. A key missing here gives an empty hint line.
     */
    private val HOW = mapOf(
        "always_online" to "Keep your streak alive for 30 days in a row.",
        "on_fire" to "Reach a 100-day streak.",
        "social_butterfly" to "Connect with 100+ students.",
        "campus_star" to "Get 500+ reactions across your posts.",
        "study_buddy" to "Stay active in comments and discussions.",
        "creator_in_motion" to "Upload 25+ videos.",
        "night_owl" to "Be active late at night regularly.",
        "early_bird" to "Be active early in the morning regularly.",
        "trend_starter" to "Create a post that reaches high engagement.",
        "friendly_face" to "Accept and maintain connections consistently.",
        "ai_explorer" to "Chat with Velrotra AI 100+ times.",
        "school_icon" to "Stay highly active within your school.",
        "velrotra_veteran" to "Stay active on Velrotra for a full year.",
        "campus_legend" to "Maintain a 365-day streak.",
    )

    /**
     * Must stay ascending, because build takes the first value above the streak as the next
     * milestone.
     */
    private val MILESTONES = listOf(3, 7, 14, 30, 50, 100, 365)

    /**
     * A key in the unlocked set wins even when the rule fails.
     */
    private fun isEarned(r: Reward, p: ProfileRepository.Profile, friends: Int, videos: Int): Boolean =
        p.unlocked.contains(r.key) || r.check(p, friends, videos)

    // ---------- Builder ----------

    /** Rebuilds the rewards view into [root]. */
    fun build(root: LinearLayout, p: ProfileRepository.Profile, friends: Int, videos: Int, showHow: Boolean = false) {
        // Clearing first lets repeated calls refresh the view without stacking duplicate sections.
        root.removeAllViews()
        val ctx = root.context
        val streak = p.streak

        // — Streak hero:
        val nextM = MILESTONES.firstOrNull { it > streak }
        // Progress is measured from zero, not from the previous milestone. For example, streak 10
        // gives nextM 14 and 1000/14 = 71.4, so pct is 71. At 365 or more nextM is null and pct is
        // 100.
        val pct = if (nextM == null) 100 else ((streak * 100f) / nextM).toInt().coerceIn(0, 100)

        val banner = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundResource(R.drawable.profile_streak_bg)
            setPadding(dp(ctx, 20), dp(ctx, 20), dp(ctx, 20), dp(ctx, 20))
        }
        // Number at full size, the " Day(s) Streak" part at 50%
        val full = "$streak ${if (streak == 1) "Day" else "Days"} Streak"
        // The span starts right after the digits, so only the words shrink. For "7 Days Streak" it
        // covers indices 1 to 13.
        val spannable = SpannableString(full).apply {
            setSpan(
                RelativeSizeSpan(0.5f),
                streak.toString().length,
                full.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        banner.addView(text(ctx, spannable, 34f, "#FFFFFF", true))
        banner.addView(text(ctx,
            if (streak > 0) "Keep it going!" else "Take an action today to start your streak!", 13f, "#C7B2FF"),
            lp(WC, WC).apply { topMargin = dp(ctx, 4) })

        // progress bar to next milestone
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundResource(R.drawable.profile_progress_track)
        }
        // Both segments have zero width and share the bar by weight, pct to 100 - pct. The 0.01
        // floor keeps each weight positive at 0% or 100%, so the other segment takes almost the
        // whole bar.
        bar.addView(View(ctx).apply { setBackgroundResource(R.drawable.profile_progress_fill) },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, pct.toFloat().coerceAtLeast(0.01f)))
        bar.addView(View(ctx), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (100 - pct).toFloat().coerceAtLeast(0.01f)))
        banner.addView(bar, lp(MP, dp(ctx, 9)).apply { topMargin = dp(ctx, 14) })
        banner.addView(text(ctx,
            if (nextM != null) "Next milestone: $nextM Days" else "You've hit every streak milestone! 👑",
            11.5f, "#8A7AA8"), lp(WC, WC).apply { topMargin = dp(ctx, 8) })
        root.addView(banner, lp(MP, WC))

        // — Milestones:
        section(root, ctx, "🏆  Milestones")
        // Each milestone is judged only against the current streak. It does not depend on the
        // unlocked set.
        for (m in MILESTONES) {
            val done = streak >= m
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(if (done) R.drawable.profile_card_glow_bg else R.drawable.profile_card_bg)
                setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
                // Locked rows are dimmed to 45% opacity. Reward cards below use the same scheme.
                alpha = if (done) 1f else 0.45f
            }
            // status icon
            val ic = text(ctx, if (done) "✓" else "🔒", 15f, "#C7B2FF"); ic.gravity = Gravity.CENTER
            row.addView(ic, lp(dp(ctx, 30), WC))
            row.addView(text(ctx, "$m Days", 13.5f, "#E6DCFF", true))
            root.addView(row, lp(MP, WC).apply { bottomMargin = dp(ctx, 8) })
        }

        // — Unlocked Rewards (2 columns):
        section(root, ctx, "🎁  Unlocked Rewards")
        // The 14 catalog entries make 7 full rows. An odd count would leave the last row with one
        // card.
        for (pair in CATALOG.chunked(2)) {
            val line = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            pair.forEachIndexed { idx, r ->
                val earned = isEarned(r, p, friends, videos)
                val card = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundResource(if (earned) R.drawable.profile_card_glow_bg else R.drawable.profile_card_bg)
                    setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))
                    alpha = if (earned) 1f else 0.45f
                }
                val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
                // Weight 1 lets the icon fill the row, which pushes the lock badge to the right
                // edge.
                top.addView(text(ctx, r.icon, 22f, "#FFFFFF"), LinearLayout.LayoutParams(0, WC, 1f))
                if (!earned) top.addView(text(ctx, "🔒", 11f, "#665080"))
                card.addView(top, lp(MP, WC))
                card.addView(text(ctx, r.name, 13f, "#FFFFFF", true), lp(MP, WC).apply { topMargin = dp(ctx, 6) })
                card.addView(text(ctx, r.desc, 11f, "#A68FD6"), lp(MP, WC).apply { topMargin = dp(ctx, 3) })

                if (showHow) {
                    // Earned cards say "Unlocked!" instead of the how-to text.
                    val hint = text(ctx, if (earned) "Unlocked!" else (HOW[r.key] ?: ""), 10.5f, "#7A6A95")
                    // Passing the current typeface keeps its family and only adds italic.
                    hint.setTypeface(hint.typeface, Typeface.ITALIC)
                    card.addView(hint, lp(MP, WC).apply { topMargin = dp(ctx, 6) })
                }
                // The inner margins of 5 dp on each card make a 10 dp gap between columns, while
                // the outer edges stay flush with the root.
                line.addView(card, LinearLayout.LayoutParams(0, WC, 1f).apply {
                    marginStart = if (idx == 0) 0 else dp(ctx, 5)
                    marginEnd = if (idx == 0) dp(ctx, 5) else 0
                })
            }
            // An empty weighted spacer keeps a lone card at half width instead of stretching it
            // across the row.
            if (pair.size == 1) line.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
            root.addView(line, lp(MP, WC).apply { bottomMargin = dp(ctx, 10) })
        }

        // — Next Reward:
        section(root, ctx, "🎯  Next Reward")
        // Only the three streak rewards are considered, in ascending order, and the first unearned
        // one is picked. A reward already in the unlocked set is skipped even if the streak is
        // still below its rule.
        val next = listOf("always_online", "on_fire", "campus_legend")
            .mapNotNull { key -> CATALOG.firstOrNull { it.key == key } }
            .firstOrNull { !isEarned(it, p, friends, videos) }
        val msg = if (next != null) {
            // These targets repeat the thresholds in the catalog rules and must be changed
            // together with them. For example, streak 25 picks always_online, so left is 5 and the
            // text reads "5 more days until 🟢 Always Online".
            val target = when (next.key) { "always_online" -> 30; "on_fire" -> 100; else -> 365 }
            val left = (target - streak).coerceAtLeast(0)
            "$left more day${if (left == 1) "" else "s"} until ${next.icon} ${next.name}"
        } else "Every streak reward unlocked — legendary! 👑"

        val nextCard = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.profile_card_glow_bg)
            setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
        }
        nextCard.addView(text(ctx, "🎯", 18f, "#FFFFFF"))
        nextCard.addView(text(ctx, msg, 13f, "#E6DCFF", true),
            lp(WC, WC).apply { marginStart = dp(ctx, 12) })
        root.addView(nextCard, lp(MP, WC))
    }

    // ---------- view helpers ----------

    private const val MP = LinearLayout.LayoutParams.MATCH_PARENT
    private const val WC = LinearLayout.LayoutParams.WRAP_CONTENT

    /**
     * The result is truncated. For example, 20 dp at density 2.75 gives 55 px.
     */
    private fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * The textSize setter takes sp units. Color.parseColor throws IllegalArgumentException on a
     * malformed hex string.
     */
    private fun text(ctx: Context, s: CharSequence, sp: Float, hex: String, bold: Boolean = false) =
        TextView(ctx).apply {
            text = s; textSize = sp; setTextColor(Color.parseColor(hex))
            // Passing the current typeface keeps its family and only adds bold.
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun lp(w: Int, h: Int) = LinearLayout.LayoutParams(w, h)

    /**
     * Every section title gets the same 22 dp top and 12 dp bottom spacing. This spacing is what
     * separates the sections, because the content views themselves carry only small or no top
     * margins.
     */
    private fun section(root: LinearLayout, ctx: Context, title: String) {
        root.addView(text(ctx, title, 15f, "#FFFFFF", true),
            lp(MP, WC).apply { topMargin = dp(ctx, 22); bottomMargin = dp(ctx, 12) })
    }
}
