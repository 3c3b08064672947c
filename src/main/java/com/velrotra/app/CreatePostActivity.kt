/*
 * Collects a draft post (text, picked files and an optional timetable) and sends it through
 * PostsRepository.createPost. onCreate wires the controls and loads the member's profile to fill
 * the visibility and class pickers. The draft lives in fields that the media and timetable helpers
 * edit, and post reads them when the button is pressed. While the upload runs, the posting flag
 * set by setBusy blocks a second post, file removal and leaving. post also turns known server
 * error messages into short toasts.
 */
package com.velrotra.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import coil.load
import com.velrotra.app.databinding.ActivityCreatePostBinding
import com.velrotra.app.databinding.ItemTrayChipBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * "Create Post" screen, started for a result by the Posts tab: text, up to
 * [PostsRepository.MAX_MEDIA] files, an optional class timetable, visibility and
 * anonymous posting. On success it returns RESULT_OK with the new post's `postId`.
 */
class CreatePostActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCreatePostBinding
    /**
     * Both profile loads write this field; post works from its own freshly loaded copy.
     */
    private var me: PostsRepository.Me? = null
    /**
     * Holds "normal" or "timetable"; only a timetable post sends a timetable and a class.
     */
    private var type = "normal"
    /**
     * Holds the picked files in picking order, at most MAX_MEDIA and no Uri twice; addFiles
     * enforces both rules.
     */
    private val files = ArrayList<PostsRepository.DraftFile>()
    // [value, label] pairs behind the visibility spinner, in spinner order.
    private var visibilityOptions: List<Pair<String, String>> = emptyList()
    /**
     * Same order as the class spinner, so the spinner's selected position indexes this list.
     */
    private var classOptions: List<String> = emptyList()
    /**
     * Set by setBusy. While it is true, post, confirmLeave and the file remove buttons do nothing.
     */
    private var posting = false

    /** One day of the timetable editor: its name and (subject, time) field pairs. */
    private class DayBlock(val day: String, val view: LinearLayout, val rows: MutableList<Pair<EditText, EditText>>)
    /**
     * Holds at most one block per weekday, kept in WEEK order by addDay.
     */
    private val days = ArrayList<DayBlock>()

    /**
     * Registered as a field because AndroidX requires launchers to be registered before the
     * activity starts. A cancelled pick returns an empty list, which is ignored.
     */
    private val pickMedia = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> if (uris.isNotEmpty()) addFiles(uris) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreatePostBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.back.setOnClickListener { confirmLeave() }
        binding.typeNormal.setOnClickListener { setType("normal") }
        binding.typeTimetable.setOnClickListener { setType("timetable") }
        binding.addMedia.setOnClickListener {
            // The limit is checked here and again in addFiles, since one pick can return more
            // files than there are slots left.
            if (files.size >= PostsRepository.MAX_MEDIA) Ui.toast(this, "You can add up to ${PostsRepository.MAX_MEDIA} files")
            else pickMedia.launch(arrayOf("image/*", "video/*", "application/pdf", "audio/*"))
        }
        binding.addDay.setOnClickListener { addDay() }
        binding.postBtn.setOnClickListener { post() }
        binding.anonymous.text = "Post anonymously"
        binding.uploadBar.max = 100
        binding.uploadBar.visibility = View.GONE

        // Styles the type chips and hides the timetable editor before the profile arrives.
        setType("normal")
        renderFiles()

        // The back press and the back arrow both go through confirmLeave.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = confirmLeave()
        })

        // The pickers are filled once the profile is known. Without it, posting reloads it.
        lifecycleScope.launch {
            try {
                // If this load fails, the pickers stay empty, and post then falls back to "public"
                // and the member's own class.
                val m = PostsRepository.loadMe(this@CreatePostActivity)
                me = m
                bindPickers(m)
            } catch (e: Exception) { fail(e, "Couldn't load your profile") }
        }
    }

    private fun bindPickers(m: PostsRepository.Me) {
        visibilityOptions = PostsRepository.visibilityOptions(m)
        binding.visibility.adapter = ArrayAdapter(this, R.layout.item_dropdown, visibilityOptions.map { it.second })
        // The member's own class comes first, so it is the default timetable class.
        classOptions = (listOf(m.cls) + classList(m)).filter { it.isNotBlank() }.distinct()
        // For a Nigerian secondary member in "SS 2", the list reads SS 2, JSS 1, JSS 2, JSS 3, SS
        // 1, SS 3: distinct drops the list's own SS 2, and a blank class is left out.
        binding.timetableClass.adapter = ArrayAdapter(this, R.layout.item_dropdown, classOptions)
    }

    /** Class / level names for the member's country and school type. */
    private fun classList(m: PostsRepository.Me): List<String> {
        val uni = m.schoolType == "university"
        // The country is compared ignoring case. Any other country, such as "Kenya", gets Year 1
        // to 6 plus Postgraduate for a university, and Year 7 to 13 otherwise. Only "university"
        // counts as a university, so "graduated" gets the school list.
        return when (m.country.lowercase()) {
            "nigeria" -> if (uni) (1..6).map { "${it}00 Level" } else listOf("JSS 1", "JSS 2", "JSS 3", "SS 1", "SS 2", "SS 3")
            "ghana" -> if (uni) listOf("Level 100", "Level 200", "Level 300", "Level 400", "Postgraduate")
                else listOf("JHS 1", "JHS 2", "JHS 3", "SHS 1", "SHS 2", "SHS 3")
            "usa", "united states" -> if (uni) listOf("Freshman", "Sophomore", "Junior", "Senior", "Graduate")
                else (6..12).map { "Grade $it" }
            else -> if (uni) (1..6).map { "Year $it" } + "Postgraduate" else (7..13).map { "Year $it" }
        }
    }

    private fun setType(t: String) {
        type = t
        for ((v, key) in listOf(binding.typeNormal to "normal", binding.typeTimetable to "timetable")) {
            val on = key == t
            v.setBackgroundResource(if (on) R.drawable.chip_bg_active else R.drawable.chip_bg)
            v.setTextColor(ContextCompat.getColor(this, if (on) R.color.text_primary else R.color.text_secondary))
        }
        binding.timetableSection.visibility = if (t == "timetable") View.VISIBLE else View.GONE
        // A timetable starts with its first day ready to fill.
        if (t == "timetable" && days.isEmpty()) addDay()
    }

    // ── media ────────────────────────────────────────────────────────────

    private fun addFiles(uris: List<Uri>) {
        for (uri in uris) {
            // Reaching the limit stops the rest of the batch, while an unsupported or oversized
            // file skips only itself.
            if (files.size >= PostsRepository.MAX_MEDIA) {
                Ui.toast(this, "You can add up to ${PostsRepository.MAX_MEDIA} files"); break
            }
            val info = CloudUpload.describe(this, uri)
            val kind = info.kind
            if (kind == null) { Ui.toast(this, "${info.name}: this file type isn't supported"); continue }
            if (info.size > CloudUpload.MAX_BYTES) { Ui.toast(this, "${info.name} is larger than 50 MB"); continue }
            // A file picked twice is dropped silently, with no toast.
            if (files.any { it.uri == uri }) continue
            files.add(PostsRepository.DraftFile(uri, info.name, info.mime, info.size, kind))
        }
        renderFiles()
    }

    private fun renderFiles() {
        binding.mediaRow.removeAllViews()
        for (f in files.toList()) {
            val chip = ItemTrayChipBinding.inflate(layoutInflater, binding.mediaRow, false)
            when (f.kind) {
                "image" -> chip.thumb.load(f.uri) { crossfade(true) }
                "video" -> chip.thumb.setImageResource(R.drawable.ic_prof_video)
                "audio" -> chip.thumb.setImageResource(R.drawable.ic_mic)
                else -> chip.thumb.setImageResource(R.drawable.ic_doc)
            }
            chip.thumb.contentDescription = f.name
            chip.remove.setImageResource(R.drawable.ic_close)
            // Ignored while posting, so the files on screen match the drafts being uploaded.
            chip.remove.setOnClickListener { if (!posting) { files.remove(f); renderFiles() } }
            binding.mediaRow.addView(chip.root)
        }
        binding.mediaScroll.visibility = if (files.isEmpty()) View.GONE else View.VISIBLE
        binding.addMedia.text = if (files.isEmpty()) "Add photos, videos or files" else "Add media (${files.size}/${PostsRepository.MAX_MEDIA})"
    }

    // ── timetable ────────────────────────────────────────────────────────

    private fun addDay() {
        val used = days.map { it.day }.toSet()
        // When all seven days are already in the timetable, nothing is added.
        val day = WEEK.firstOrNull { it !in used } ?: return Ui.toast(this, "Every day is already added")
        val box = vbox().apply {
            background = shape("#1F1B2E", 14, "#2E2547")
            setPadding(dp(12), dp(10), dp(12), dp(10))
            layoutParams = lp(MATCH, WRAP).m(this@CreatePostActivity, 0, 0, 0, 10)
        }
        val block = DayBlock(day, box, ArrayList())
        val head = hbox()
        head.addView(label(day, 15f, "#B388FF", bold = true).apply { layoutParams = lp(0, WRAP, 1f) })
        // Removing a day drops its rows too, so its subjects no longer reach timetable().
        head.addView(iconButton(R.drawable.ic_close, "#9C97B0", null, 32, 7, "Remove $day") {
            days.remove(block); binding.timetableEditor.removeView(box)
        })
        box.addView(head)
        val rowsBox = vbox()
        box.addView(rowsBox)
        box.addView(ghostButton("+ Add subject") { addSubject(block, rowsBox) }.apply {
            layoutParams = lp(MATCH, dp(40)).m(this@CreatePostActivity, 0, 6, 0, 0)
        })
        // Each new day starts with one empty subject row.
        addSubject(block, rowsBox)
        days.add(block)
        // Days stay in week order whatever order they were added in.
        days.sortBy { WEEK.indexOf(it.day) }
        // The editor is rebuilt in list order, so adding Wednesday and then Monday shows Monday
        // above Wednesday.
        binding.timetableEditor.removeAllViews()
        days.forEach { binding.timetableEditor.addView(it.view) }
    }

    private fun addSubject(block: DayBlock, rowsBox: LinearLayout) {
        val row = hbox().apply { layoutParams = lp(MATCH, WRAP).m(this@CreatePostActivity, 0, 6, 0, 0) }
        val subject = field("Subject").apply { layoutParams = lp(0, WRAP, 2f).m(this@CreatePostActivity, 0, 0, 6, 0) }
        val time = field("Time (optional)").apply { layoutParams = lp(0, WRAP, 1.4f) }
        row.addView(subject); row.addView(time)
        rowsBox.addView(row)
        // Rows are only ever appended; a day's rows go away only with the whole day.
        block.rows.add(subject to time)
    }

    /**
     * Trims both fields, keeps rows that have a subject, then keeps days that have any rows.
     * Monday with (Maths, 8:00) and ( , 9:00) gives Monday [(Maths, 8:00)], and an all-blank
     * Tuesday is dropped.
     */
    private fun timetable(): List<PostsRepository.TimetableDay> = days.map { d ->
        PostsRepository.TimetableDay(d.day, d.rows.map { (s, t) -> s.text.toString().trim() to t.text.toString().trim() }
            .filter { it.first.isNotBlank() })
    }.filter { it.subjects.isNotEmpty() }

    // ── post ─────────────────────────────────────────────────────────────

    private fun setBusy(busy: Boolean) {
        posting = busy
        binding.postBtn.isEnabled = !busy
        binding.postBtn.alpha = if (busy) 0.6f else 1.0f
        binding.postBtn.text = if (busy) "Posting…" else "Post"
        binding.uploadBar.visibility = if (busy) View.VISIBLE else View.GONE
        // Without files there is no upload to measure.
        binding.uploadBar.isIndeterminate = files.isEmpty()
        // Reset so that a second attempt starts from zero.
        binding.uploadBar.progress = 0
    }

    private fun post() {
        // Guards against taps that arrive before setBusy disables the button.
        if (posting) return
        val content = binding.content.text?.toString()?.trim().orEmpty()
        val table = if (type == "timetable") timetable() else emptyList()
        // Checked first, so a timetable of blank rows gets its own message rather than the general
        // one.
        if (type == "timetable" && table.isEmpty()) { Ui.toast(this, "Add at least one subject to the timetable"); return }
        if (content.isEmpty() && files.isEmpty() && table.isEmpty()) { Ui.toast(this, "Write something or add media"); return }
        // Falls back to "public" when the pickers were never filled.
        val visibility = visibilityOptions.getOrNull(binding.visibility.selectedItemPosition)?.first ?: "public"
        val anonymous = binding.anonymous.isChecked
        // Null when the class picker was never filled; the profile's class is then sent instead.
        val cls = classOptions.getOrNull(binding.timetableClass.selectedItemPosition)
        // Takes a snapshot, so the uploaded set and the progress divisor stay fixed while the
        // upload runs.
        val drafts = files.toList()
        setBusy(true)
        lifecycleScope.launch {
            try {
                // The profile is reloaded right before the check, so a restriction set since the
                // screen opened is honoured.
                val m = PostsRepository.loadMe(this@CreatePostActivity).also { me = it }
                if (m.postingRestricted) {
                    Ui.toast(this@CreatePostActivity, "Posting has been temporarily disabled by an admin.")
                    setBusy(false); return@launch
                }
                // The class is sent only for a timetable. For progress with 3 files, idx 1 at pct
                // 50 gives (100 + 50) / 3 = 50, and idx 2 at 100 gives 100. coerceAtLeast(1) keeps
                // the division valid when there are no files.
                val created = PostsRepository.createPost(
                    this@CreatePostActivity, m, content, visibility, type, anonymous, drafts,
                    if (type == "timetable") (cls ?: m.cls) else null, table,
                ) { idx, pct ->
                    // Progress comes from the upload thread. The bar shows the whole batch.
                    runOnUiThread { binding.uploadBar.progress = (idx * 100 + pct) / drafts.size.coerceAtLeast(1) }
                }
                val n = created.failedUploads
                // With n = 2, the toast reads "Posted, but 2 files couldn't upload".
                Ui.toast(this@CreatePostActivity,
                    if (n == 0) "Posted" else "Posted, but $n file${if (n == 1) "" else "s"} couldn't upload")
                setResult(RESULT_OK, Intent().putExtra("postId", created.postId))
                finish()
            } catch (e: Exception) {
                // Cancellation is rethrown rather than reported, so leaving the screen mid-upload
                // shows no error.
                if (e is CancellationException) throw e
                setBusy(false)
                // For example, "RATE_LIMIT: Try again later" shows just "Try again later".
                val msg = e.message.orEmpty()
                // Same mapping as a repost: 42501 / row-level security is the admin restriction,
                // and after "RATE_LIMIT:" only the text that follows is shown.
                when {
                    "42501" in msg || "row-level security" in msg.lowercase() ->
                        Ui.toast(this@CreatePostActivity, "Posting has been temporarily disabled by an admin.")
                    "RATE_LIMIT:" in msg ->
                        Ui.toast(this@CreatePostActivity, msg.substringAfter("RATE_LIMIT:").trim())
                    else -> fail(e, "Couldn't create the post")
                }
            }
        }
    }

    /** Leaving with text, files or a timetable asks before discarding them. */
    private fun confirmLeave() {
        // Leaving is not allowed while a post is being sent.
        if (posting) return
        // Uses timetable(), so days whose rows are all blank count as empty, and so does
        // whitespace-only text.
        val empty = binding.content.text.isNullOrBlank() && files.isEmpty() && timetable().isEmpty()
        if (empty) { finish(); return }
        AlertDialog.Builder(this)
            .setMessage("Discard this post?")
            .setNegativeButton("Keep editing", null)
            .setPositiveButton("Discard") { _, _ -> finish() }
            .show()
    }

    private fun fail(e: Exception, fallback: String) {
        if (e is CancellationException) throw e
        // A session expiry that has been handled shows no toast.
        if (Ui.handleSessionExpired(this, e)) return
        Ui.toast(this, Net.message(e, fallback))
    }

    companion object {
        // Full names, as the feed's timetable card matches them.
        private val WEEK = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
    }
}
