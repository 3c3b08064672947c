/*
 * Shows a rewards screen for the stored user and closes at once when there is no user id. onCreate
 * draws edge to edge and pads the header and content by the system bar insets. It then loads the
 * profile, friends count and videos count in parallel in the activity's lifecycle scope and passes
 * them to ProfileRewards.build. Load errors other than cancellation go to session-expired handling
 * or a toast.
 */
package com.velrotra.app

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.velrotra.app.databinding.ActivityRewardsBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Full-screen rewards overview with a back button.
 */
class RewardsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRewardsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val userId = SessionStore.userId(this)
        // Finishing before inflating leaves binding uninitialized on this path, so the return
        // keeps the rest of onCreate from touching it.
        if (userId == null) {
            finish()
            return
        }

        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT

        binding = ActivityRewardsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        WindowCompat.getInsetsController(window, binding.root)
            .isAppearanceLightStatusBars = false

        val dp = resources.displayMetrics.density
        // Padding is recomputed on every insets pass. For example, at density 2.0 with a 48px
        // status bar, the header's top padding is 48 + 24 = 72px.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.header.setPadding(
                (12 * dp).toInt(),
                bars.top + (12 * dp).toInt(),
                (12 * dp).toInt(),
                (12 * dp).toInt(),
            )
            binding.content.setPadding(
                (16 * dp).toInt(),
                0,
                (16 * dp).toInt(),
                bars.bottom + (32 * dp).toInt(),
            )
            insets
        }

        binding.backBtn.setOnClickListener { finish() }

        lifecycleScope.launch {
            try {
                // coroutineScope makes a failure in any child cancel its siblings and rethrow
                // here, so the catch below sees it.
                coroutineScope {
                    val profileD = async { ProfileRepository.loadProfile(this@RewardsActivity, userId) }
                    // A failed friends count falls back to 0 instead of failing the screen
                    val friendsD = async {
                        runCatching { ProfileRepository.loadFriendsCount(this@RewardsActivity, userId) }
                            .getOrDefault(0)
                    }
                    val videosD = async { ProfileRepository.loadVideosCount(this@RewardsActivity, userId) }
                    // A null profile ends the block quietly, with no rewards built and no toast,
                    // although coroutineScope still waits for the other loads to finish.
                    val profile = profileD.await() ?: return@coroutineScope
                    ProfileRewards.build(
                        binding.content,
                        profile,
                        friendsD.await(),
                        videosD.await(),
                        true,
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen stops the work instead of
                // showing a toast.
                if (e is CancellationException) throw e
                // When the session handler consumes the error, no toast follows.
                if (Ui.handleSessionExpired(this@RewardsActivity, e)) return@launch
                Ui.toast(this@RewardsActivity, e.message ?: "Couldn't load rewards")
            }
        }
    }
}
