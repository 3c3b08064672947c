/*
 * Shows a two-tab list of people tied to a post and lets the user open their profiles. Each tab
 * switch runs load, which cancels any running fetch, clears the list, then fills the shared people
 * list from OwnProfileRepository and redraws the adapter. The adapter reads that same list. It
 * labels the signed-in user's row "Me" and makes that row do nothing when tapped. Insets padding
 * keeps the header and list clear of the system bars.
 */
package com.velrotra.app

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.velrotra.app.databinding.ActivityPostLikersBinding
import com.velrotra.app.databinding.ItemLikerBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Lists the people who liked or viewed a post, with one tab for each.
 * The caller passes the "video" extra so video posts are loaded as such.
 */
class PostLikersActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPostLikersBinding
    /**
     * The one running fetch, kept so a new load can cancel it before its result lands.
     */
    private var job: Job? = null
    /**
     * The adapter reads this on every count and bind, so it must be reassigned before each
     * notifyDataSetChanged.
     */
    private var people: List<OwnProfileRepository.Person> = emptyList()

    private var viewers = false      // false = Liked, true = Viewed
    private lateinit var postId: String
    private var isVideo = false
    private var meId = ""

    private val adapter = object :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = people.size

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int,
        ): RecyclerView.ViewHolder {
            val b = ItemLikerBinding.inflate(
                LayoutInflater.from(parent.context), parent, false,
            )
            PostUi.circleClip(b.avatarWrap)
            return object : RecyclerView.ViewHolder(b.root) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The holder keeps no fields, so the binding is re-created from the row view on every
            // bind.
            val b = ItemLikerBinding.bind(holder.itemView)
            val p = people[position]
            // Compared against the signed-in id; a match shows "Me" and its click does nothing.
            val mine = p.id == meId
            b.name.text = if (mine) "Me" else p.name
            // Blank parts are dropped so no lone separator appears: school "A" with an empty cls
            // gives just "A".
            b.meta.text = listOf(p.school, p.cls).filter { it.isNotBlank() }
                .joinToString(" · ")
            b.avatarText.text = p.initials
            // Visibility is set in both branches because a recycled row may still carry the
            // previous person's state.
            if (p.avatarUrl != null) {
                b.avatarImage.visibility = View.VISIBLE
                val avatarImage = b.avatarImage
                Coil.imageLoader(avatarImage.context).enqueue(
                    ImageRequest.Builder(avatarImage.context)
                        .data(p.avatarUrl)
                        .target(avatarImage)
                        .build(),
                )
            } else {
                b.avatarImage.visibility = View.GONE
            }
            b.root.setOnClickListener {
                if (!mine) ViewProfileActivity.open(this@PostLikersActivity, p.id, null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Either missing value ends the activity and returns before the layout is inflated, so
        // nothing below runs.
        meId = SessionStore.userId(this) ?: run { finish(); return }
        postId = intent.getStringExtra("postId") ?: run { finish(); return }
        isVideo = intent.getBooleanExtra("video", false)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT

        binding = ActivityPostLikersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowCompat.getInsetsController(window, binding.root)
            .isAppearanceLightStatusBars = false

        val density = resources.displayMetrics.density
        // The header gets 12dp on each side plus the status bar height on top. The list gets the
        // navigation bar height plus 16dp below. At density 2.0, 12dp is 24 px.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.header.setPadding(
                (12 * density).toInt(), bars.top + (12 * density).toInt(),
                (12 * density).toInt(), (12 * density).toInt(),
            )
            binding.list.setPadding(
                0, (8 * density).toInt(), 0,
                bars.bottom + (16 * density).toInt(),
            )
            insets
        }

        binding.backBtn.setOnClickListener { finish() }
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter

        binding.tabLiked.setOnClickListener { setTab(false) }
        binding.tabViewers.setOnClickListener { setTab(true) }
        styleTabs()

        load()
    }

    private fun styleTab(tv: TextView, active: Boolean) {
        tv.setBackgroundResource(
            if (active) R.drawable.profile_tab_active else 0,
        )
        tv.setTextColor(Color.parseColor(if (active) "#FFFFFF" else "#C7B2FF"))
    }

    private fun styleTabs() {
        styleTab(binding.tabLiked, !viewers)
        styleTab(binding.tabViewers, viewers)
    }

    private fun setTab(v: Boolean) {
        // Tapping the already active tab does not refetch.
        if (viewers == v) return
        viewers = v
        styleTabs()
        load()
    }

    private fun load() {
        // Cancelling first stops a slower earlier request for the other tab from overwriting this
        // one.
        job?.cancel()
        people = emptyList()
        adapter.notifyDataSetChanged()
        // The empty label doubles as the loading message until results arrive.
        binding.empty.visibility = View.VISIBLE
        binding.empty.text = "Loading…"

        job = lifecycleScope.launch {
            try {
                val list = OwnProfileRepository.loadPeople(
                    this@PostLikersActivity, postId, viewers, isVideo,
                )
                people = list
                adapter.notifyDataSetChanged()
                binding.empty.visibility =
                    if (list.isEmpty()) View.VISIBLE else View.GONE
                binding.empty.text = if (viewers) "No views yet" else "No likes yet"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error message appears only when the session helper returns false. The list
                // stays empty from the reset at the start of load.
                if (!Ui.handleSessionExpired(this@PostLikersActivity, e)) {
                    binding.empty.text = "Couldn't load. Try again."
                }
            }
        }
    }
}
