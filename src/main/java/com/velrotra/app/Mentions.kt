/*
 * Handles @mentions: it searches mention targets through an RPC and batch-loads stored mentions
 * for content into an in-memory cache keyed by type and id. It also posts one notification RPC per
 * tag after content is created, and turns tags into colored, bold and, for users, tappable spans.
 * bind ties these together: it shows the raw text, then renders from the cache or fetches on a
 * main-thread scope, applying the result only if the view still shows the same text. Picker
 * watches an EditText, debounces the @token before the caret into a search, shows the hits in a
 * popup and records picks. Callers collect those picks with used at submit and clear them with
 * reset afterward.
 */
package com.velrotra.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mentions — search, fetch, dispatch and rendering of @mentions.
 *
 * Threading: every network helper suspends (call from a lifecycle/app coroutine scope).
 * Rendering helpers (render/bind/tappable) only touch UI and a small in-memory cache.
 */
object Mentions {

  /**
   * A stored mention target; label is the text matched after '@' by render and by Picker.used.
   */
  data class Tag(val type: String, val id: String, val label: String)

  /** A live search result surfaced by the @picker (and returned by search_mentions). */
  data class Hit(
      val type: String,
      val id: String,
      val label: String,
      val sub: String?,
      val avatarUrl: String?
  )

  /** Default mention color. */
  const val PURPLE = "#A78BFA"

  // In-memory cache of tags per content key, so cached content is rendered without a fetch.
  private val cache = HashMap<String, List<Tag>>()
  /**
   * Joins type and id with a colon, so type "post" and id "7" give "post:7"; remember and bind's
   * lookup rely on the same format.
   */
  private fun key(type: String, id: String) = "$type:$id"
  /**
   * Replaces any earlier list for the key; an empty list is stored as well and counts as cached.
   */
  fun remember(type: String, id: String, tags: List<Tag>) { cache[key(type, id)] = tags }

  /**
   * Main dispatcher with a SupervisorJob, so one failed launch does not cancel the others; these
   * coroutines are not tied to any view's lifecycle.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  // ── Reads (suspend) ──────────────────────────────────────────────────────

  /** Live @picker search. */
  suspend fun search(ctx: Context, q: String): List<Hit> {
    val t = SessionStore.freshAccessToken(ctx)
    val body = JSONObject()
      .put("q", q)
      .put("p_exclude_user_id", SessionStore.userId(ctx) ?: JSONObject.NULL)
      .put("p_limit", 8)
    val res = SupabaseClient.rest("POST", "rpc/search_mentions", token = t, body = body.toString())
    val arr = JSONArray(res)
    // Each row becomes a Hit; a sublabel or avatar_url that is JSON null or blank becomes Kotlin
    // null.
    return (0 until arr.length()).map { i ->
      val o = arr.getJSONObject(i)
      Hit(
        o.optString("target_type"),
        o.optString("target_id"),
        o.optString("label"),
        if (o.isNull("sublabel")) null else o.optString("sublabel").ifBlank { null },
        if (o.isNull("avatar_url")) null else o.optString("avatar_url").ifBlank { null }
      )
    }
  }

  /**
   * Batch-fetch persisted mentions for [ids] of one [type]; caches and returns the map.
   * Requests are made in chunks of 60 ids.
   */
  suspend fun fetch(ctx: Context, type: String, ids: List<String>): Map<String, List<Tag>> {
    // Empty input returns before any token is requested.
    if (ids.isEmpty()) return emptyMap()
    val t = SessionStore.freshAccessToken(ctx)
    val out = HashMap<String, MutableList<Tag>>()
    // With 130 ids the chunks are 60, 60 and 10, so there is one GET each, with the ids joined by
    // commas inside the in.(...) filter.
    for (chunk in ids.chunked(60)) {
      val path = "content_mentions?select=content_id,target_type,target_id,target_label" +
        "&content_type=eq.$type&content_id=in.(${chunk.joinToString(",")})"
      val arr = JSONArray(SupabaseClient.rest("GET", path, token = t))
      for (i in 0 until arr.length()) {
        val r = arr.getJSONObject(i)
        // Rows with a null or blank label are dropped, so a content id whose rows are all
        // unlabeled is absent from the returned map.
        val lab = str(r, "target_label") ?: continue
        out.getOrPut(r.optString("content_id")) { mutableListOf() }
          .add(Tag(r.optString("target_type"), r.optString("target_id"), lab))
      }
    }
    // Every requested id is cached, with an empty list when nothing matched, so bind will not
    // refetch it; the returned map holds only ids that had rows.
    for (id in ids) remember(type, id, out[id] ?: emptyList())
    return out
  }

  /**
   * Returns null for a missing key, a JSON null or a blank string.
   */
  private fun str(o: JSONObject, k: String): String? =
    if (o.isNull(k)) null else (o.optString(k).ifBlank { null })

  // ── Write side-effects ───────────────────────────────────────────────────

  /**
   * After content is created with [tags]: caches them and sends each tag to the
   * dispatch_mentions_push RPC. Never throws; failures are swallowed.
   */
  suspend fun dispatch(
    ctx: Context,
    contentType: String,
    contentId: String,
    postId: String?,
    tags: List<Tag>,
    myName: String,
    preview: String,
    where: String
  ) {
    // No tags means nothing is cached or sent.
    if (tags.isEmpty()) return
    // Cached before any network work, so the new content renders its mentions even if every send
    // fails.
    remember(contentType, contentId, tags)
    // The outer runCatching covers the token request; the inner one lets a failed send for one tag
    // leave the remaining tags to be sent.
    runCatching {
      val t = SessionStore.freshAccessToken(ctx)
      for (tag in tags) {
        // The title wording depends on the tag type; "user" and any unknown type use the generic
        // line.
        val lead = when (tag.type) {
          "school"     -> "$myName tagged @${tag.label} in $where — students from your school were notified."
          "everyone"   -> "$myName mentioned @${tag.label} in $where — everyone on Velrotra was notified."
          "followers"  -> "$myName mentioned @${tag.label} in $where — their followers were notified."
          "course", "class", "department" -> "$myName mentioned @${tag.label} in $where — you're included."
          else         -> "$myName mentioned you in $where"
        }
        // Each request carries a one-element mentions array, so three tags give three RPC calls.
        val arr = JSONArray().put(
          JSONObject()
            .put("target_type", tag.type)
            .put("target_id", tag.id)
            .put("target_label", tag.label)
        )
        val body = JSONObject()
          .put("p_author_id", SessionStore.userId(ctx))
          .put("p_content_type", contentType)
          .put("p_content_id", contentId)
          .put("p_post_id", postId?.toLongOrNull() ?: JSONObject.NULL)
          .put("p_video_id", JSONObject.NULL)
          .put("p_mentions", arr)
          .put("p_title", lead)
          .put("p_preview", preview.take(120))
          .put("p_url", "")
        runCatching {
          SupabaseClient.rest("POST", "rpc/dispatch_mentions_push", token = t, body = body.toString())
        }
      }
    }
  }

  // ── Rendering ────────────────────────────────────────────────────────────

  /**
   * Colorize @mentions in [text] and make @user mentions tappable (→ onUser(userId)).
   * Matching is longest-label-first + word-boundary, so "@Computer Science" isn't
   * shadowed by "@Computer". Non-user tags get color + bold only.
   */
  fun render(
    text: String,
    tags: List<Tag>,
    color: Int = Color.parseColor(PURPLE),
    onUser: ((String) -> Unit)? = null
  ): CharSequence {
    // With no tags or no '@', the original String is returned unchanged rather than a spannable.
    if (tags.isEmpty() || '@' !in text) return text
    val sp = SpannableStringBuilder(text)
    val low = text.lowercase()
    // Tags repeating the same case-insensitive label, type and id collapse to one. Longest labels
    // go first so the overlap check below sees their spans: for "@Computer Science rocks" with
    // tags "Computer Science" and "Computer", the longer one styles 0..17. "@Computer" then also
    // matches at 0, but a StyleSpan is already there, so it is skipped.
    val uniq = tags.distinctBy { it.label.lowercase() + it.type + it.id }
      .sortedByDescending { it.label.length }
    for (tag in uniq) {
      // Matching is case-insensitive by searching the lowercased copy for the lowercased label.
      val needle = "@" + tag.label.lowercase()
      var idx = 0
      while (true) {
        val at = low.indexOf(needle, idx)
        if (at < 0) break
        val end = at + needle.length
        // word boundary so "@al" doesn't match inside "@alex" / inside a longer handle
        if (end < low.length && low[end].isLetterOrDigit()) { idx = end; continue }
        // Skip text already covered by a longer label's mention.
        if (sp.getSpans(at, end, StyleSpan::class.java).isNotEmpty()) { idx = end; continue }
        sp.setSpan(ForegroundColorSpan(color), at, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(StyleSpan(Typeface.BOLD), at, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Only user tags with a non-blank id get a click span, and only when a callback is given;
        // tappable supplies the touch handling that triggers it.
        if (tag.type == "user" && tag.id.isNotBlank() && onUser != null) {
          val target = tag.id
          sp.setSpan(object : ClickableSpan() {
            override fun onClick(v: View) { onUser(target) }
            // Keeps the mention colored and bold but not underlined.
            override fun updateDrawState(p: TextPaint) { p.isUnderlineText = false }
          }, at, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The search resumes after each match, so every occurrence of the label is styled once.
        idx = end
      }
    }
    return sp
  }

  /**
   * Make ClickableSpans inside [tv] tappable. Touches on a span are consumed;
   * any other touch returns false so the parent still gets it.
   */
  fun tappable(tv: TextView) {
    tv.setOnTouchListener { v, e ->
      val tvv = v as TextView
      val spanned = tvv.text as? Spanned ?: return@setOnTouchListener false
      if (e.action != MotionEvent.ACTION_DOWN && e.action != MotionEvent.ACTION_UP) {
        return@setOnTouchListener false
      }
      val layout = tvv.layout ?: return@setOnTouchListener false
      // Converts the touch point into layout coordinates by removing padding and adding scroll
      // offset.
      val x = (e.x - tvv.totalPaddingLeft + tvv.scrollX).toInt()
      val y = (e.y - tvv.totalPaddingTop + tvv.scrollY).toInt()
      // Touches above or below the text, or beyond the ends of the hit line, return false so the
      // parent handles them.
      if (y < 0 || y > layout.height) return@setOnTouchListener false
      val line = layout.getLineForVertical(y)
      if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
        return@setOnTouchListener false
      }
      val off = layout.getOffsetForHorizontal(line, x.toFloat())
      val spans = spanned.getSpans(off, off, ClickableSpan::class.java)
      if (spans.isNullOrEmpty()) return@setOnTouchListener false
      // ACTION_DOWN over a span returns true without clicking so the listener keeps receiving the
      // gesture; the click fires on ACTION_UP, on the first span at that offset.
      if (e.action == MotionEvent.ACTION_UP) spans[0].onClick(tvv)
      true
    }
  }

  /**
   * Render-if-cached, otherwise fetch and render. Safe to call on recycled views —
   * it re-checks the current text after the fetch before applying.
   */
  fun bind(
    tv: TextView,
    ctx: Context,
    type: String,
    id: String,
    text: String,
    color: Int = Color.parseColor(PURPLE),
    onUser: (String) -> Unit
  ) {
    tv.text = text // baseline; never leave a stale/recycled string behind
    if ('@' !in text) return
    // Installed before the cache check so that both the cached and the fetched paths get working
    // click spans.
    tappable(tv)
    val k = key(type, id)
    // A cached list, even an empty one, renders synchronously and skips the fetch.
    cache[k]?.let { tv.text = render(text, it, color, onUser); return }
    scope.launch {
      // Fetch failures are swallowed; the cache then has no entry, the text stays plain, and the
      // next bind for this content tries again.
      runCatching { fetch(ctx.applicationContext, type, listOf(id)) }
      val tags = cache[k] ?: return@launch
      // View may have been recycled for different content while we were awaiting.
      if (tv.text.toString() == text) tv.text = render(text, tags, color, onUser)
    }
  }

  // ── Composer @picker ─────────────────────────────────────────────────────

  /**
   * Attaches @-triggered autocomplete + pick-tracking to a plain EditText input.
   * Call [used] at submit to collect the still-present mentions, and [reset] after post.
   */
  class Picker(
    private val ctx: Context,
    private val scope: LifecycleCoroutineScope,
    private val input: EditText
  ) {
    /**
     * Hits chosen from the popup, at most one per type and id pair.
     */
    private val picked = ArrayList<Hit>()
    /**
     * The pending debounced search, cancelled on every edit.
     */
    private var job: Job? = null
    private var popup: PopupWindow? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set while pick rewrites the text, so the watcher ignores that edit and does not reopen the
     * popup.
     */
    private var busy = false

    init {
      input.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) { if (!busy) onChanged() }
      })
    }

    /**
     * Converts dp to pixels; 14 at density 2.0 gives 28.
     */
    private fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /** The @token being typed right before the caret, if any. */
    private fun query(): Pair<Int, String>? {
      val t = input.text?.toString() ?: return null
      val cursor = input.selectionStart
      if (cursor < 0 || cursor > t.length) return null
      val upto = t.substring(0, cursor)
      val at = upto.lastIndexOf('@')
      if (at < 0) return null
      // The '@' must open the text or follow whitespace, so "mail@host" yields no query.
      if (at > 0 && !upto[at - 1].isWhitespace()) return null
      val q = upto.substring(at + 1)
      // The query is rejected if it crosses a newline, exceeds 25 characters or holds more than
      // two spaces; "hi @Com Sci" with the caret at the end gives (3, "Com Sci").
      if (q.contains('\n') || q.length > 25) return null
      if (q.count { it == ' ' } > 2) return null
      return at to q
    }

    private fun onChanged() {
      // Cancelling the previous job means only an edit followed by 200 ms of quiet reaches search.
      job?.cancel()
      val qq = query() ?: run { dismiss(); return }
      val q = qq.second
      job = scope.launch {
        delay(200) // debounce
        // A failed search counts as no hits and closes the popup; a lone "@" searches with an
        // empty string.
        val hits = runCatching { search(ctx, q.trim()) }.getOrDefault(emptyList())
        if (hits.isEmpty()) dismiss() else show(hits)
      }
    }

    fun dismiss() { popup?.dismiss(); popup = null }

    private fun show(hits: List<Hit>) {
      // Any open popup is closed first so only one exists at a time.
      dismiss()
      // showAtLocation needs the input's window, so nothing is shown once it is detached.
      if (!input.isAttachedToWindow) return
      val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
      hits.forEach { h -> list.addView(row(h)) }
      val inner = ScrollView(ctx).apply { addView(list) }
      val card = GradientDrawable().apply {
        setColor(Color.parseColor("#1E1A2E"))
        cornerRadius = dp(14).toFloat()
        setStroke(dp(1), Color.parseColor("#3B3358"))
      }
      inner.background = card
      inner.clipToOutline = true
      // Root width minus 24 dp, placed at x = 12 dp, leaves a 12 dp margin on each side.
      val w = input.rootView.width - dp(24)
      // The false argument makes the popup non-focusable, so the EditText keeps focus and the
      // keyboard stays up.
      val pw = PopupWindow(inner, w, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
        elevation = dp(8).toFloat()
        isOutsideTouchable = true
        inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
      }
      // Measured up front with height at most 300 dp, so the real height can be used both for the
      // window and to place it above the input.
      inner.measure(
        View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(dp(300), View.MeasureSpec.AT_MOST)
      )
      pw.height = inner.measuredHeight
      val loc = IntArray(2)
      input.getLocationInWindow(loc)
      // Float above the input.
      pw.showAtLocation(
        input.rootView,
        Gravity.NO_GRAVITY,
        dp(12),
        loc[1] - inner.measuredHeight - dp(6)
      )
      popup = pw
    }

    private fun row(h: Hit): View {
      val row = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), dp(9), dp(12), dp(9))
        setOnClickListener { pick(h) }
      }
      val av = ImageView(ctx).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = GradientDrawable().apply {
          shape = GradientDrawable.OVAL
          setColor(Color.parseColor("#5B3FD1"))
        }
        clipToOutline = true
      }
      // The avatar loads asynchronously when a URL exists; otherwise the purple circle background
      // shows.
      h.avatarUrl?.let {
        Coil.imageLoader(av.context)
          .enqueue(ImageRequest.Builder(av.context).data(it).target(av).build())
      }
      row.addView(av, LinearLayout.LayoutParams(dp(34), dp(34)))

      val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
      col.addView(TextView(ctx).apply {
        // User labels are shown bare, while other targets carry a leading '@'.
        text = (if (h.type == "user") "" else "@") + h.label
        setTextColor(Color.WHITE)
        textSize = 14.5f
        setTypeface(typeface, Typeface.BOLD)
        maxLines = 1
      })
      (h.sub ?: when (h.type) {
        "class" -> "Your class"
        "department" -> "Your department"
        "school" -> "Your school"
        "everyone" -> "Notify everyone on Velrotra"
        else -> null
      })?.let {
        // A second line appears only when sub is set or the type has a fallback text, so a user
        // without a sublabel gets one line.
        col.addView(TextView(ctx).apply {
          text = it
          setTextColor(Color.parseColor("#A9A3C2"))
          textSize = 12f
          maxLines = 1
        })
      }
      row.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
        leftMargin = dp(10)
      })
      return row
    }

    private fun pick(h: Hit) {
      // The token is re-read at tap time; if the caret no longer sits in an @token, the popup just
      // closes.
      val qq = query() ?: return run { dismiss() }
      val start = qq.first
      val sb = input.text ?: return
      // The range from the '@' to the caret is replaced: "hey @al" with the caret at 7 and label
      // "Alex" becomes "hey @Alex " with the caret at 10.
      val end = input.selectionStart
      busy = true
      val insert = "@${h.label} "
      sb.replace(start, end, insert)
      input.setSelection((start + insert.length).coerceAtMost(sb.length))
      busy = false
      // Picking the same target twice inserts the text again but records it once.
      if (picked.none { it.type == h.type && it.id == h.id }) picked.add(h)
      dismiss()
    }

    /** Picks still literally present in [text] → tags to persist on submit. */
    fun used(text: String): List<Tag> {
      // A pick survives only if its "@label" still occurs case-insensitively, so mentions deleted
      // from the text are dropped.
      val low = text.lowercase()
      return picked.filter { low.contains("@" + it.label.lowercase()) }
        .map { Tag(it.type, it.id, it.label) }
    }

    /**
     * Called after posting so earlier picks do not leak into the next submission.
     */
    fun reset() { picked.clear(); dismiss() }
  }
}
