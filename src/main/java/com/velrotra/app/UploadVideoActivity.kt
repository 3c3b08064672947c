/*
 * Lets the user pick a video through the system document picker, checks that it is a video within
 * the size limit, previews it in a player with a scaled thumbnail and duration, and hands it with
 * a caption to the upload manager. onPicked sets picked, player and, after background extraction
 * finishes, thumb. post reads picked and thumb and releases the player, and onDestroy releases it
 * otherwise. If Post is tapped before extraction finishes, the request carries a null thumbnail.
 */
package com.velrotra.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.velrotra.app.databinding.ActivityUploadVideoBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Upload Video" screen.
 *
 * Posting is non-blocking: when the user taps Post we hand the work to
 * [VideoUploadManager] and return them to the app immediately.
 */
class UploadVideoActivity : AppCompatActivity() {

    private lateinit var binding: ActivityUploadVideoBinding
    /**
     * Stays null until a pick passes both checks. It gates the pick area, the Post buttons'
     * dimming, post and the leave confirmation.
     */
    private var picked: Uri? = null
    private var player: ExoPlayer? = null
    /**
     * Null until the extraction coroutine stores a frame, and stays null if extraction fails.
     */
    private var thumb: Bitmap? = null

    private val pickVideo = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) onPicked(uri) }

    /**
     * Uploads go ahead whether or not the permission is granted.
     */
    private val askNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* the result is not used */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUploadVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Net.install(this)

        binding.close.setOnClickListener { confirmLeave() }
        // The pick area opens the picker only while nothing is chosen. After that, the change
        // button does it.
        binding.pickArea.setOnClickListener { if (picked == null) launchPicker() }
        binding.change.setOnClickListener { launchPicker() }
        binding.post.setOnClickListener { post() }
        binding.postBottom.setOnClickListener { post() }

        // Live counter as the caption is typed.
        binding.caption.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Shows the current length, e.g. "12/500". The caption is not cut here; post trims
                // it and keeps at most 500 characters.
                binding.counter.text = "${s?.length ?: 0}/500"
            }
        })

        // Both buttons start dimmed, but they stay clickable, so post still rejects the tap with a
        // toast.
        updatePostEnabled()
        askForNotificationsOnce()

        // Back presses take the same discard check as the close button for as long as this
        // activity is alive.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = confirmLeave()
        })
    }

    /** Ask for notification permission the first time this screen opens. */
    private fun askForNotificationsOnce() {
        // Below Android 13 there is no runtime notification permission to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val prefs = getSharedPreferences("upload_prefs", MODE_PRIVATE)
        if (prefs.getBoolean("asked_notifications", false)) return
        // The flag is saved before the request launches, so a dismissed or denied prompt is never
        // shown again.
        prefs.edit().putBoolean("asked_notifications", true).apply()
        askNotifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun launchPicker() = pickVideo.launch(arrayOf("video/*"))

    private fun onPicked(uri: Uri) {
        // Ignores the failure when the provider offers no persistable grant. The pick then
        // continues with the picker's temporary read access.
        runCatching {
            contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        val info = CloudUpload.describe(this, uri)
        if (info.kind != "video") {
            Ui.toast(this, "Please choose a video")
            return
        }
        // A rejected pick returns before picked is set, so any earlier choice stays in place.
        if (info.size > CloudUpload.MAX_BYTES) {
            Ui.toast(this, "That video is larger than 50 MB")
            return
        }

        picked = uri
        // Example: 5,242,880 bytes divided by 1,048,576 gives "5.0 MB".
        binding.fileInfo.text =
            info.name + "  ·  " + "%.1f".format(info.size / 1048576.0) + " MB"

        binding.emptyHint.visibility = View.GONE
        binding.previewGroup.visibility = View.VISIBLE
        updatePostEnabled()

        // Frame + duration off the main thread; the player starts independently.
        lifecycleScope.launch {
            val (frame, duration) = withContext(Dispatchers.IO) { frameAndDuration(uri) }
            thumb = frame
            if (duration != null) {
                binding.duration.text = duration
                binding.duration.visibility = View.VISIBLE
            }
            if (frame != null) binding.thumb.setImageBitmap(frame)
        }

        // Picking a different video releases the previous player before a new one is built.
        player?.release()
        player = ExoPlayer.Builder(this).build().also {
            it.setMediaItem(MediaItem.fromUri(uri))
            it.prepare()
            // The player is prepared but paused until the user starts it.
            it.playWhenReady = false
            binding.player.player = it
        }
    }

    /** Grabs a scaled first frame and the length as m:ss. */
    private fun frameAndDuration(uri: Uri): Pair<Bitmap?, String?> {
        val retriever = android.media.MediaMetadataRetriever()
        return try {
            retriever.setDataSource(this, uri)
            val durationText = retriever
                .extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
            // A missing or non-numeric duration becomes 0, which formats as "0:00".
            val durationMs = durationText?.toLongOrNull() ?: 0L
            val frame = retriever.getFrameAtTime(
                0,
                android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            )?.let { src ->
                val w = 240
                // Keeps the aspect ratio at a width of 240. For example, 1920×1080 gives 240×135.
                // The minimum of 1 keeps a very wide frame from producing zero height.
                val h = (src.height * (w.toFloat() / src.width)).toInt().coerceAtLeast(1)
                Bitmap.createScaledBitmap(src, w, h, true)
            }
            // Example: 125,400 ms gives 125 s, which formats as "2:05".
            val seconds = (durationMs / 1000).toInt()
            frame to "%d:%02d".format(seconds / 60, seconds % 60)
        } catch (_: Exception) {
            // On any failure both values are null, so the coroutine leaves the duration hidden and
            // thumb unset.
            null to null
        } finally {
            // Wrapped so that a failing release cannot replace the result being returned.
            runCatching { retriever.release() }
        }
    }

    private fun updatePostEnabled() {
        val enabled = picked != null
        // Only the look changes. The buttons remain clickable.
        binding.post.alpha = if (enabled) 1f else 0.4f
        binding.postBottom.alpha = if (enabled) 1f else 0.4f
    }

    private fun post() {
        // Ui.toast is used as the return value of this Unit function.
        val uri = picked ?: return Ui.toast(this, "Choose a video first")

        if (!Net.isOnline(this)) {
            Ui.toast(this, "You're offline. Connect to the internet.")
            return
        }

        // A null caption becomes empty text.
        val caption = binding.caption.text?.toString()?.trim().orEmpty().take(500)
        // Returns false when the manager refuses to start.
        val started = VideoUploadManager.start(
            this, VideoUploadManager.Request(uri, caption, thumb)
        )
        if (!started) {
            // Another video is already uploading.
            Ui.toast(this, "Another video is still uploading. Please wait for it to finish.")
            return
        }

        // The preview player is released before the screen closes.
        player?.release()
        player = null
        // Return to the caller now; the upload is left to VideoUploadManager.
        setResult(RESULT_OK)
        finish()
    }

    /** Leaving with a picked video or a typed caption asks before discarding it. */
    private fun confirmLeave() {
        // With no video and a blank caption, there is nothing to lose, so the screen closes at
        // once.
        if (picked == null && binding.caption.text.isNullOrBlank()) {
            finish()
            return
        }
        AlertDialog.Builder(this)
            .setMessage("Discard this video?")
            .setNegativeButton("Keep editing", null)
            .setPositiveButton("Discard") { _, _ -> finish() }
            .show()
    }

    override fun onPause() {
        super.onPause()
        // Stops playback when the screen is no longer in front.
        player?.pause()
    }

    override fun onDestroy() {
        // Frees the player if the screen closes any way other than through post.
        player?.release()
        player = null
        super.onDestroy()
    }
}
