package com.velrotra.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.velrotra.app.databinding.ActivityMainBinding
import com.velrotra.app.databinding.ItemNavTabBinding

/**
 * The signed-in shell: the bottom bar's tabs, each fragment added once and then shown or hidden,
 * and the plus button.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val tabs = LinkedHashMap<String, ItemNavTabBinding>()
    internal var current: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
        current = savedInstanceState?.getString("tab")
        select(tabFromIntent(intent) ?: current ?: "posts")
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
        // Each tab's own "scroll to top and refresh" is wired as its fragment joins the shell.
    }

    private fun newTab(key: String): Fragment {
        val label = TABS.first { it.first == key }.second
        return ComingSoonFragment.newInstance(label, "$label is coming soon.")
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
