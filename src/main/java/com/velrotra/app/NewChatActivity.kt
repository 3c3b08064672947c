/*
 * Lets the user search profiles and open a chat with the one they pick. Each text change calls
 * search, which cancels any pending lookup. Terms under two characters clear the list, and longer
 * terms wait 350 ms before ChatRepository is queried and the adapter is filled. Tapping a result
 * starts ChatActivity with that profile's fields.
 */
package com.velrotra.app

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrotra.app.databinding.ActivityNewChatBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Pick someone to start a new conversation with. */
class NewChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityNewChatBinding
    /**
     * The picker finishes after opening the chat, so going back from the chat skips it.
     * A forwarded message's extras ride along, and the chat sends it.
     */
    private val adapter = ProfileAdapter { p ->
        startActivity(Intent(this, ChatActivity::class.java).putExtras(intent)
            .putExtra("id", p.id).putExtra("name", p.name)
            .putExtra("initials", p.initials).putExtra("lastSeen", p.lastSeen))
        finish()
    }
    /**
     * Holds the pending debounced lookup, so the next keystroke can cancel it before it queries.
     */
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNewChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        binding.back.setOnClickListener { finish() }
        binding.search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) { search(s?.toString().orEmpty()) }
        })
    }

    private fun search(term: String) {
        // Only the last keystroke within 350 ms reaches the repository, because a cancelled job
        // stops inside delay and never touches the list.
        searchJob?.cancel()
        val t = term.trim()
        // For example, "  a " trims to "a", which has length 1, so the list is cleared and the
        // hint shown without any query.
        if (t.length < 2) {
            adapter.submit(emptyList()); binding.hint.text = "Type at least 2 letters to find someone"; binding.hint.visibility = View.VISIBLE; return
        }
        searchJob = lifecycleScope.launch {
            delay(350)   // debounce
            try {
                val results = ChatRepository.searchProfiles(this@NewChatActivity, t)
                adapter.submit(results)
                // The text is set on every result, but it is visible only when the list is empty.
                binding.hint.text = "No one found"
                binding.hint.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                // Rethrowing cancellation keeps a superseded search from showing the failure hint.
                if (e is CancellationException) throw e
                // When the session handler returns true, the coroutine leaves without updating the
                // hint.
                if (Ui.handleSessionExpired(this@NewChatActivity, e)) return@launch
                binding.hint.text = "Search failed. Check your connection."
                binding.hint.visibility = View.VISIBLE
            }
        }
    }
}
