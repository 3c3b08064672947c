package com.velrotra.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.firebase.messaging.FirebaseMessaging
import com.velrotra.app.databinding.ActivityMainBinding
import com.velrotra.app.databinding.ItemNavTabBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The signed-in shell: the bottom bar's tabs, each fragment added once and then shown or hidden,
 * and the plus button.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val tabs = LinkedHashMap<String, ItemNavTabBinding>()
    internal var current: String? = null

    // Only asked on API 33+, where posting notifications needs the user's consent; a refusal is kept.
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        for ((key, label, icon) in TABS) {
            val tab = ItemNavTabBinding.inflate(layoutInflater, binding.navRow, false)
            tab.icon.setImageResource(icon)
            tab.label.text = label
            tab.root.setOnClickListener { select(key) }
            binding.navRow.addView(tab.root)
            tabs[key] = tab
            // The plus button sits over the bump between the second and the third tab.
            if (key == "videos") binding.navRow.addView(View(this), android.widget.LinearLayout.LayoutParams(dp(64), 1))
        }
        binding.plusButton.setOnClickListener { openCreateSheet() }
        current = savedInstanceState?.getString("tab")
        select(tabFromIntent(intent) ?: current ?: "posts")
        CrashLog.showIfAny(this)
        registerPushToken()
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        // Unread badges: now and every 30 s while the shell is in front.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) { refreshBadges(); delay(30_000) }
            }
        }
    }

    /** The device's FCM token, stored for the signed-in user; failures (no Firebase, no Play
     *  services) are ignored. */
    private fun registerPushToken() {
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (!token.isNullOrBlank()) PushSetup.saveToken(this, token)
            }
        }
    }

    /** Unread chat messages on the Chat tab, unread notifications on the Profile tab (whose
     *  header holds the notifications bell). */
    private suspend fun refreshBadges() {
        val chat = runCatching { ChatRepository.unreadCount(this) }.getOrNull()
        val notes = runCatching { NotificationsRepository.unreadCount(this) }.getOrNull()
        chat?.let { paintBadge("chat", it) }
        notes?.let { paintBadge("profile", it) }
    }

    private fun paintBadge(key: String, count: Int) {
        val badge = tabs[key]?.badge ?: return
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
        badge.text = if (count > 99) "99+" else count.toString()
    }

    /** The plus button: the screens no tab leads to. */
    private fun openCreateSheet() {
        sheet { box, d ->
            box.addView(sheetTitle("Create and explore"))
            box.addView(sheetRow(R.drawable.lc_ic_live, "Live classes", "Go live or join a class") {
                d.dismiss(); startActivity(Intent(this, LiveClassesActivity::class.java))
            })
            box.addView(sheetRow(R.drawable.lc_ic_people, "Groups", "Public groups you can join") {
                d.dismiss(); startActivity(Intent(this, GroupsActivity::class.java))
            })
        }.show()
    }

    private fun sheetRow(iconRes: Int, title: String, sub: String, onClick: () -> Unit): View = hbox().apply {
        background = shape("#1A1528", 14, "#2E2547")
        setPadding(dp(14), dp(14), dp(14), dp(14))
        layoutParams = lp(MATCH, WRAP).m(this@MainActivity, 0, 0, 0, 10)
        addView(icon(iconRes, "#B388FF", 24))
        addView(vbox().apply {
            addView(label(title, 15f, bold = true))
            addView(label(sub, 12.5f, "#9C97B0"), lp(MATCH, WRAP).m(this@MainActivity, 0, 3, 0, 0))
        }, lp(0, WRAP, 1f).m(this@MainActivity, 12, 0, 0, 0))
        isClickable = true
        setOnClickListener { onClick() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        tabFromIntent(intent)?.let { select(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("tab", current)
    }

    private fun tabFromIntent(i: Intent?): String? = i?.getStringExtra("openTab")?.takeIf { t -> TABS.any { it.first == t } }

    /** Shows [key]'s fragment, adding it the first time; a tap on the current tab is a reselect. */
    fun select(key: String) {
        val fm = supportFragmentManager
        if (key == current && fm.findFragmentByTag(key) != null) {
            reselect(fm.findFragmentByTag(key)); return
        }
        val tx = fm.beginTransaction()
        fm.fragments.filter { it.tag != key && !it.isHidden }.forEach { tx.hide(it) }
        val f = fm.findFragmentByTag(key)
        if (f == null) tx.add(binding.container.id, newTab(key), key) else tx.show(f)
        tx.commitNow()
        current = key
        for ((k, t) in tabs) {
            val color = ContextCompat.getColor(this, if (k == key) R.color.nav_active else R.color.nav_inactive)
            t.icon.setColorFilter(color)
            t.label.setTextColor(color)
        }
    }

    private fun reselect(f: Fragment?) {
        when (f) {
            is PostsFragment -> f.onTabReselected()
            is MyProfileFragment -> f.onTabReselected()
        }
    }

    private fun newTab(key: String): Fragment = when (key) {
        "posts" -> PostsFragment()
        "videos" -> VideosFragment()
        "everyone" -> EveryoneFragment()
        "chat" -> ChatFragment()
        else -> MyProfileFragment()
    }

    companion object {
        val TABS = listOf(
            Triple("posts", "Posts", R.drawable.ic_nav_posts),
            Triple("videos", "Videos", R.drawable.ic_nav_videos),
            Triple("everyone", "Everyone", R.drawable.ic_nav_people),
            Triple("chat", "Chat", R.drawable.ic_nav_chat),
            Triple("profile", "Profile", R.drawable.ic_nav_profile),
        )
    }
}
