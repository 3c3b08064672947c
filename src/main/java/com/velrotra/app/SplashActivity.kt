package com.velrotra.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.velrotra.app.databinding.ActivitySplashBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Velrotra Splash — typewriter name over an animated background.
 *
 * Frame 1: background fades in, logo tile bounces in, the wordmark rises,
 *          then the "DISCOVER YOUR SCHOOL" tagline and the "By" label fade in.
 *
 * Frames 2+: the name types character by character, then blinks twice with the
 *            cursor, then opens the app.
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Tagline set via code (same on every device)
        binding.tagline.text = "DISCOVER YOUR SCHOOL"

        // Type the name in a single FIXED line (no wrapping). Sizing for it is
        // done once the name text view has a measured width, in begin().
        binding.nameText.text = "Alex Morgan T.|"

        // Rise distance for the wordmark
        val dp = resources.displayMetrics.density

        // Start invisible / offscreen for the intro
        binding.background.alpha = 0f
        binding.logoTile.alpha = 0f
        binding.logoTile.scaleX = 0.6f
        binding.logoTile.scaleY = 0.6f
        binding.wordmark.alpha = 0f
        // Pixel offset from dp, e.g. 42 px at density 3. The wordmark animates back to 0.
        binding.wordmark.translationY = 14 * dp

        // Begin once layout is measured so we can center around the real midpoint.
        binding.root.post { begin() }
    }

    private fun begin() {
        // Fix the name text view to the width it was measured at with the FULL
        // name, so the line stays put and never wraps while typing.
        val nameLp = binding.nameText.layoutParams
        // Lock the width measured with the full name and cursor, so typing never wraps or shifts
        // the line. This has to happen before the text is cleared below, or the view would take
        // the width of an empty string.
        nameLp.width = binding.nameText.width
        binding.nameText.layoutParams = nameLp
        binding.nameText.text = ""
        binding.nameText.visibility = View.VISIBLE

        // Anchor the background at the logo tile's centre: horizontally the
        // middle of the root, vertically logoGroup.top + tile.top + tile.h/2.
        binding.background.setAnchor(
            binding.root.width / 2f,
            binding.logoGroup.top + binding.logoTile.top + binding.logoTile.height / 2f
        )

        playIntro()
        startTyping()
    }

    private fun playIntro() {
        val fast = DecelerateInterpolator(1.6f)

        // The background fades in.
        binding.background.animate()
            .alpha(1f)
            .setDuration(700)
            .start()

        // Logo tile pops in, then fires a particle burst (via background.burst())
        // in sync with the glint sweep, then takes one crisp bounce.
        binding.logoTile.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(150)
            .setDuration(550)
            .setInterpolator(OvershootInterpolator(1.6f))
            .start()

        // Fires 550 ms after begin(), while the 150–700 ms overshoot pop is still running.
        binding.root.postDelayed({
            binding.background.burst()
            binding.glint.play(delayMs = 40, durationMs = 650)
            binding.logoTile.animate()
                .scaleX(1.08f).scaleY(1.08f)
                .setDuration(110)
                .withEndAction {
                    binding.logoTile.animate()
                        .scaleX(1f).scaleY(1f)
                        .setDuration(240)
                        .setInterpolator(OvershootInterpolator(2f))
                        .start()
                }
                .start()
        }, REVEAL_DELAY_MS)

        // Wordmark rises in a beat after
        binding.wordmark.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(750)
            .setDuration(550)
            .setInterpolator(fast)
            .start()

        // Tagline + "By" label
        binding.tagline.animate()
            .alpha(1f)
            .setStartDelay(1150)
            .setDuration(600)
            .start()
        // Starts at 800 ms, before the tagline at 1150 ms.
        binding.byText.animate()
            .alpha(1f)
            .setStartDelay(800)
            .setDuration(600)
            .start()
    }

    private fun startTyping() {
        // lifecycleScope cancels this when the activity is destroyed, so openApp() is not reached
        // after that.
        lifecycleScope.launch {
            val full = "Alex Morgan T."

            // Let the intro read for a beat before the name types
            delay(TYPE_START_DELAY_MS)

            // Type forward
            for (i in 1..full.length) {
                render(full.substring(0, i), blink = true)
                val ch = full[i - 1]
                // Spaces pause longer. The 14-character name has 2 spaces, so typing takes 12×85 +
                // 2×140 = 1300 ms after the 900 ms start delay.
                delay(if (ch == ' ') SPACE_DELAY_MS else CHAR_DELAY_MS)
            }

            // Blink twice
            repeat(2) {
                // Turning the cursor transparent keeps the "|" in the text, so the line's length
                // and layout stay the same while it blinks.
                render(full, blink = false)
                delay(BLINK_MS)
                render(full, blink = true)
                delay(BLINK_MS)
            }

            // With the 720 ms of blinks, the next screen opens about 2920 ms after begin().
            openApp()
        }
    }

    /** Renders the typed text followed by a (de)coloured cursor. */
    private fun render(typed: String, blink: Boolean) {
        val builder = SpannableStringBuilder(typed).append("|")
        val color = if (blink) {
            ContextCompat.getColor(this, R.color.splash_accent)
        } else {
            Color.TRANSPARENT
        }
        // The span covers only the trailing "|", at index typed.length, so the typed name keeps
        // its normal colour.
        builder.setSpan(
            ForegroundColorSpan(color),
            typed.length,
            typed.length + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.nameText.text = builder
    }

    private fun openApp() {
        // A user who already has a session goes straight to MainActivity;
        // otherwise to AuthActivity.
        val next = if (SessionStore.hasSession(this)) MainActivity::class.java
        else AuthActivity::class.java
        // The transition call after finish() applies to this start/finish pair.
        startActivity(Intent(this, next))
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    companion object {
        private const val CHAR_DELAY_MS = 85L     // typing speed
        private const val SPACE_DELAY_MS = 140L    // a slightly longer pause at spaces
        private const val BLINK_MS = 180L          // cursor blink speed
        private const val REVEAL_DELAY_MS = 550L   // tile pops, then burst on the bounce
        private const val POP_DELAY_MS = 150L      // unused
        private const val TYPE_START_DELAY_MS = 900L // beat before the name starts typing
    }
}
