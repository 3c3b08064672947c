/*
 * Shows a post's attachments full-screen in a swipeable pager, reading the item list and start
 * index from the launching intent. Each page binds as an image, a video, or, for any other type, a
 * card that opens the file in another app. Video pages create an ExoPlayer stored in players under
 * their adapter position. Page changes, recycling, pausing and destroying the activity all reach
 * those players through that same map.
 */
package com.velrotra.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import coil.load
import com.velrotra.app.databinding.ActivityMediaPreviewBinding
import com.velrotra.app.databinding.ItemMediaPageBinding

/**
 * Full-screen media preview. Extras: items (JSON array of {url,type,name}), index.
 *
 * Swipes through every file in a post. Videos play in ExoPlayer (errors are
 * shown as a toast); images load at full resolution; PDFs get an "Open" action
 * that hands the file to an installed app.
 */
class MediaPreviewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMediaPreviewBinding
    // Kept in a map (not just on the view) so they can be released on destroy.
    private val players = HashMap<Int, ExoPlayer>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMediaPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Parsing as "multi" turns a missing extra, invalid JSON, or entries that all lack a url
        // into an empty list, which closes the screen at once.
        val items = Media.parse("multi", intent.getStringExtra("items"))
        if (items.isEmpty()) {
            finish()
            return
        }
        // The index is clamped into range, so 7 with 3 items becomes 2 and -1 becomes 0. This is
        // safe because the list is known to be non-empty here.
        val start = intent.getIntExtra("index", 0).coerceIn(0, items.size - 1)

        binding.pager.adapter = PageAdapter(items)
        binding.pager.setCurrentItem(start, false)
        binding.counter.visibility = if (items.size > 1) View.VISIBLE else View.GONE
        binding.counter.text = "${start + 1} / ${items.size}"

        binding.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Players are keyed by adapter position, so comparing each key with the selected
            // position picks out the one player allowed to play.
            override fun onPageSelected(position: Int) {
                binding.counter.text = "${position + 1} / ${items.size}"
                // Pause whatever else is playing — only the visible page should
                // still have audio.
                players.forEach { (pos, player) -> player.playWhenReady = (pos == position) }
            }
        })
        binding.close.setOnClickListener { finish() }
    }

    private fun releasePlayer(position: Int) {
        // remove returns null when no player is stored for the position, so releasing an empty
        // slot does nothing.
        players.remove(position)?.release()
    }

    override fun onPause() {
        super.onPause()
        players.values.forEach { it.pause() }
    }

    override fun onDestroy() {
        // Every remaining player is released before super.onDestroy, and the map is then emptied
        // so no released player can be reached again.
        players.values.forEach { it.release() }
        players.clear()
        super.onDestroy()
    }

    inner class PageAdapter(private val items: List<MediaItem>) :
        RecyclerView.Adapter<PageAdapter.VH>() {

        inner class VH(val b: ItemMediaPageBinding) : RecyclerView.ViewHolder(b.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemMediaPageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            val b = holder.b
            // All three views are hidden first because a recycled holder may still show the view
            // from its previous item.
            b.pageImage.visibility = View.GONE
            b.pageVideo.visibility = View.GONE
            b.pagePdf.visibility = View.GONE

            when (item.type) {
                "image" -> {
                    b.pageImage.visibility = View.VISIBLE
                    // A width of 1600 asks thumb for a larger Cloudinary rendition than the feed's
                    // default of 600; other hosts load the original URL.
                    b.pageImage.load(Media.thumb(item, width = 1600)) { crossfade(true) }
                }
                "video" -> {
                    b.pageVideo.visibility = View.VISIBLE
                    // Any player already stored for this position is dropped, so rebinding the
                    // same page never leaves an older player unreleased.
                    releasePlayer(position)
                    val player = ExoPlayer.Builder(this@MediaPreviewActivity).build()
                    players[position] = player
                    b.pageVideo.player = player
                    player.addListener(object : Player.Listener {
                        override fun onPlayerError(error: PlaybackException) {
                            // Say what went wrong instead of leaving a black box.
                            Ui.toast(
                                this@MediaPreviewActivity,
                                "Couldn't play this video (${error.errorCodeName})",
                            )
                        }
                    })
                    player.setMediaItem(androidx.media3.common.MediaItem.fromUri(item.url))
                    player.prepare()
                    // Only the page currently shown starts playing. Pages bound ahead of time stay
                    // prepared but paused until onPageSelected picks them.
                    player.playWhenReady = (position == binding.pager.currentItem)
                }
                else -> {
                    // Anything else: hand it to whatever app can open it.
                    b.pagePdf.visibility = View.VISIBLE
                    b.pdfLabel.text = item.name.ifBlank { "PDF document" }
                    b.pdfOpen.setOnClickListener {
                        try {
                            // ACTION_VIEW lets the system choose a handler from the URL. When
                            // there is none, startActivity throws, and the catch below handles it.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url)))
                        } catch (e: ActivityNotFoundException) {
                            Ui.toast(this@MediaPreviewActivity, "No app can open this file")
                        }
                    }
                }
            }
        }

        override fun onViewRecycled(holder: VH) {
            // The player is detached from the view before the holder is reused, and the player
            // stored under the holder's position is released. A negative bindingAdapterPosition
            // means the holder maps to no item, so nothing is released.
            holder.b.pageVideo.player = null
            holder.bindingAdapterPosition.takeIf { it >= 0 }?.let { releasePlayer(it) }
            super.onViewRecycled(holder)
        }
    }
}
