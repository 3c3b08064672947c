/*
 * Shows one video full screen by hosting a VideosFragment, built entirely in code, on a black
 * edge-to-edge window with a floating back button. onCreate exits early without a video id or a
 * signed-in user, then builds the player container and back button and pads them from the
 * system-bar insets. The fragment is added only on first creation; the container's generated id is
 * saved and restored so that, after recreation, the fragment manager reattaches the restored
 * fragment to a container with the same id. open builds the launch intent.
 */
package com.velrotra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * A single, independent full-screen video viewer hosting a [VideosFragment]
 * for one video id.
 */
class VideoViewerActivity : AppCompatActivity() {

    /**
     * Saved in onSaveInstanceState; a restored fragment can only be placed back into a container
     * with this same view id.
     */
    private var playerId = View.NO_ID

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_PLAYER_ID, playerId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes the empty string, and both a blank id and a missing session
        // finish the activity before any view is built.
        val id = intent.getStringExtra(EXTRA_ID).orEmpty()
        if (id.isBlank() || SessionStore.userId(this) == null) {
            finish()
            return
        }

        // Go edge-to-edge with a transparent status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // statusBarColor is deprecated on newer API levels, hence the suppression.
        @Suppress("DEPRECATION")
        window.statusBarColor = android.graphics.Color.TRANSPARENT

        val density = resources.displayMetrics.density
        val root = FrameLayout(this).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
        }
        val player = FrameLayout(this).apply {
            // Reuses the saved id when there is one, otherwise generates a new id.
            this.id = savedInstanceState?.getInt(KEY_PLAYER_ID, View.NO_ID)
                ?.takeIf { it != View.NO_ID } ?: View.generateViewId()
            playerId = this.id
        }
        root.addView(
            player,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        // Floating back button overlaying the top-left. Padded below the
        // status bar in the inset listener.
        val back = ImageView(this).apply {
            setImageResource(R.drawable.ic_arrow_back)
            setBackgroundResource(R.drawable.my_icon_btn_bg)
            setColorFilter(android.graphics.Color.WHITE)
            val pad = (10 * density).toInt()
            setPadding(pad, pad, pad, pad)
            contentDescription = "Back"
            // Going through the dispatcher gives registered back callbacks, such as those of the
            // fragment, the first chance to handle the press.
            setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        }
        // Sizes are in dp scaled by density: at density 2.0 the button is 80 px square with 20 px
        // padding.
        val backSize = (40 * density).toInt()
        val backParams = FrameLayout.LayoutParams(backSize, backSize, Gravity.TOP or Gravity.START).apply {
            val m = (12 * density).toInt()
            marginStart = m
            topMargin = m
        }
        root.addView(back, backParams)

        setContentView(root)

        // Keep the status-bar icons light (this page is always dark), pad
        // the back button below the status bar and the player above the
        // bottom system bar.
        WindowCompat.getInsetsController(window, root).isAppearanceLightStatusBars = false
        // Runs on every inset dispatch: a 48 px status bar at density 2.0 gives a top margin of 48
        // + 24 = 72 px.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            backParams.topMargin = bars.top + (12 * density).toInt()
            // Assigning the params again is what makes the changed margin take effect on the next
            // layout.
            back.layoutParams = backParams
            player.setPadding(0, 0, 0, bars.bottom)
            insets
        }

        // On recreation the fragment manager restores the existing fragment itself, so adding a
        // new one here would duplicate it.
        if (savedInstanceState == null) {
            val videos = VideosFragment().apply {
                arguments = Bundle().apply {
                    // The fragment receives the id under single_id and the comments flag under the
                    // same open_comments key as the intent.
                    putString("single_id", id)
                    putBoolean(EXTRA_COMMENTS, intent.getBooleanExtra(EXTRA_COMMENTS, false))
                }
            }
            supportFragmentManager.beginTransaction()
                .replace(player.id, videos, "video_single")
                .commit()
        }
    }

    companion object {
        private const val EXTRA_ID = "video_id"
        private const val EXTRA_COMMENTS = "open_comments"
        private const val KEY_PLAYER_ID = "player_container_id"

        /**
         * A context that is not an Activity has no task to start into, so FLAG_ACTIVITY_NEW_TASK
         * is added in that case.
         */
        fun open(ctx: Context, videoId: String, openComments: Boolean = false) {
            ctx.startActivity(
                Intent(ctx, VideoViewerActivity::class.java)
                    .putExtra(EXTRA_ID, videoId)
                    .putExtra(EXTRA_COMMENTS, openComments)
                    .apply { if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            )
        }
    }
}
