/*
 * Shows the user's one-to-one conversations and groups behind two tabs, with search and a
 * multi-select bar for deleting or blocking chats. Cached conversations are painted first. A loop
 * then runs every six seconds while the view is started and the fragment is visible: refresh()
 * loads conversations and refreshGroups() loads groups. Both store their results in fields, and
 * showList() renders those fields according to tab and query. Search filters by name at once and,
 * after a 300 ms pause, fetches message hits for queries of two or more characters. Every UI
 * method reads binding and returns early when it is null, so callbacks arriving after the view is
 * gone do nothing.
 */
package com.velrotra.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrotra.app.databinding.FragmentChatBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatFragment : Fragment() {

    /**
     * Assigned in onCreateView and cleared in onDestroyView; every reader uses `?: return` instead
     * of `!!`.
     */
    private var binding: FragmentChatBinding? = null

    // Selected chats, keyed by the other user's id.
    private val selected = linkedSetOf<String>()
    /**
     * Latest conversations from the server or the cache; showList filters these by name and never
     * edits them.
     */
    private var allConvs: List<ChatRepository.Conversation> = emptyList()
    /**
     * Message search results; shown only while the trimmed query has at least two characters.
     */
    private var hits: List<ChatRepository.MessageHit> = emptyList()
    private var groups: List<GroupRepository.Group> = emptyList()
    /**
     * Raw search text; trimmed wherever it is used.
     */
    private var query = ""
    /**
     * The pending debounced search; cancelled on each edit so only the latest text's results are
     * stored.
     */
    private var searchJob: Job? = null
    /**
     * Set after a server load or a cache fallback in refresh's error path; the "no conversations"
     * state stays hidden until then, so it cannot flash before data arrives.
     */
    private var loadedOnce = false
    /**
     * Same role as loadedOnce, for the groups tab's empty state.
     */
    private var groupsLoaded = false
    private var tab = 0          // 0 = Chats, 1 = Groups
    /**
     * Kept so setTab can put back the same combined adapter when leaving the groups tab; nulled
     * with binding.
     */
    private var chatConcat: ConcatAdapter? = null

    // Tap a group row to open it.
    private val groupAdapter = GroupRowAdapter { g -> GroupChatActivity.open(requireContext(), g.id) }

    /**
     * While any chat is selected, a tap toggles it instead of opening it; a long press always
     * toggles, which is how selection mode starts.
     */
    private val adapter = ConversationAdapter(
        onClick = { c ->
            if (selected.isNotEmpty()) toggle(c.user.id) else open(c.user, null)
        },
        onLongClick = { c -> toggle(c.user.id) }
    )
    /**
     * Opening from a message hit passes the current query so the chat can receive it as the
     * "search" extra.
     */
    private val hitAdapter = MessageHitAdapter { hit -> open(hit.profile, query) }

    private fun open(user: ChatRepository.Profile, search: String?) {
        val intent = android.content.Intent(requireContext(), ChatActivity::class.java)
            .putExtra("id", user.id)
            .putExtra("name", user.name)
            .putExtra("initials", user.initials)
            .putExtra("lastSeen", user.lastSeen)
            .putExtra("avatarUrl", user.avatarUrl)
        // Conversation-list opens pass null, so the extra is left out entirely.
        if (!search.isNullOrBlank()) intent.putExtra("search", search)
        startActivity(intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentChatBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        Net.install(requireActivity())
        b.list.layoutManager = LinearLayoutManager(requireContext())
        // Conversation rows come first, with message hits listed below them in the same list.
        chatConcat = ConcatAdapter(adapter, hitAdapter)
        b.list.adapter = chatConcat

        b.newChat.setOnClickListener {
            // The same button creates a group on the groups tab and a chat otherwise.
            if (tab == 1) startActivity(android.content.Intent(requireContext(), GroupCreateActivity::class.java))
            else startActivity(android.content.Intent(requireContext(), NewChatActivity::class.java))
        }

        // Two-tab switcher (Chats | Groups).
        b.tabChats.setOnClickListener { setTab(0) }
        b.tabGroups.setOnClickListener { setTab(1) }
        // A very large corner radius rounds the badge's ends into a pill.
        b.groupsBadge.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; cornerRadius = 100f
            setColor(ContextCompat.getColor(requireContext(), R.color.accent))
        }
        paintTabs()

        // Selection bar: cancel, delete or block the selected conversations.
        b.selClose.setOnClickListener { clearSelection() }
        b.selDelete.setOnClickListener { confirmDelete() }
        b.selBlock.setOnClickListener { confirmBlock() }

        b.search.addTextChangedListener(object : TextWatcher {
            // Every edit, including clearing the field, goes through onSearch.
            override fun afterTextChanged(s: Editable?) { onSearch(s?.toString().orEmpty()) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Back: exit selection mode before leaving the fragment.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Disabling itself before re-dispatching lets the press reach the next handler
                    // instead of looping back here; re-enabling keeps it active for the next
                    // press.
                    if (selected.isNotEmpty()) clearSelection() else {
                        isEnabled = false; requireActivity().onBackPressedDispatcher.onBackPressed(); isEnabled = true
                    }
                }
            })

        // 1) Instant first paint from the on-device cache (works offline too).
        viewLifecycleOwner.lifecycleScope.launch {
            val cached = ChatCache.loadConversations(requireContext())
            // Skipped if a server load already finished, so older cached data cannot overwrite it;
            // an empty cache is ignored.
            if (!loadedOnce && cached.isNotEmpty()) {
                allConvs = cached
                showList()
            }
        }
        // 2) Live refresh loop: runs while the view is started and the fragment is not hidden.
        viewLifecycleOwner.lifecycleScope.launch {
            // Cancels the loop when the view stops and restarts it on start, so polling pauses in
            // the background and resumes with an immediate refresh.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // While hidden, the loop keeps ticking every six seconds but makes no
                    // requests.
                    if (!isHidden) {
                        refresh()
                        refreshGroups()
                    }
                    delay(6_000)
                }
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Refreshes as soon as the fragment is shown instead of waiting up to six seconds; the
        // binding check matters because viewLifecycleOwner throws when there is no view.
        if (!hidden && binding != null) viewLifecycleOwner.lifecycleScope.launch {
            refresh()
            refreshGroups()
        }
    }

    override fun onResume() {
        super.onResume()
        // May overlap with the loop's first pass on start; both paths just reload the same data.
        if (!isHidden && binding != null) viewLifecycleOwner.lifecycleScope.launch { refresh(); refreshGroups() }
    }

    // Drop view references when the view is destroyed.
    override fun onDestroyView() { chatConcat = null; binding = null; super.onDestroyView() }

    // MARK: - Tabs

    private fun setTab(t: Int) {
        val b = binding ?: return
        // Re-selecting the current tab does nothing.
        if (tab == t) return
        tab = t
        // The selection bar belongs to chats, so it is cleared before groups are shown.
        if (t == 1) clearSelection()
        b.list.adapter = if (t == 1) groupAdapter else chatConcat
        b.search.hint = if (t == 1) "Search groups" else "Search chats and messages"
        b.newChat.text = if (t == 1) "+ New group" else "+ New"
        paintTabs()
        // The query is kept, so the current search text filters the newly shown tab.
        showList()
    }

    private fun paintTabs() {
        val b = binding ?: return
        val ctx = context ?: return
        val primary = ContextCompat.getColor(ctx, R.color.text_primary)
        val muted = ContextCompat.getColor(ctx, R.color.text_secondary)
        val accent = ContextCompat.getColor(ctx, R.color.accent)
        b.tabChatsText.setTextColor(if (tab == 0) primary else muted)
        b.tabGroupsText.setTextColor(if (tab == 1) primary else muted)
        b.indChats.setBackgroundColor(if (tab == 0) accent else Color.TRANSPARENT)
        b.indGroups.setBackgroundColor(if (tab == 1) accent else Color.TRANSPARENT)
        b.newChat.text = if (tab == 1) "+ New group" else "+ New"
    }

    /** Total unread number across the regular (non-invite) groups. */
    private fun updateGroupsBadge() {
        val b = binding ?: return
        // Invites are excluded: unread counts 3 and 5 plus an invite with 2 give 8.
        val total = groups.filter { !it.isInvite }.sumOf { it.unread }
        b.groupsBadge.visibility = if (total > 0) View.VISIBLE else View.GONE
        // A total of 120 displays as "99+".
        b.groupsBadge.text = if (total > 99) "99+" else total.toString()
    }

    private suspend fun refreshGroups() {
        val ctx = context ?: return
        try {
            // Invites sort to the top, then the most recent activity first.
            groups = GroupRepository.myGroups(ctx)
                .sortedWith(compareByDescending<GroupRepository.Group> { it.isInvite }
                    .thenByDescending { it.lastAt })
            groupsLoaded = true
            updateGroupsBadge()
            if (tab == 1) showList()    // only re-render the visible tab
        } catch (e: CancellationException) { throw e } catch (e: Exception) { /* keep the current list */ }
    }

    private fun showList() {
        val b = binding ?: return
        val q = query.trim()
        if (tab == 1) {
            val filtered = if (q.isEmpty()) groups else groups.filter { it.name.contains(q, ignoreCase = true) }
            groupAdapter.submit(filtered)
            b.empty.text = if (q.isNotEmpty()) "No results for \"$q\""
                else "No groups yet.\nTap \"+ New group\" to create one."
            // Hidden until groups have loaded once, so "No groups yet" cannot flash on first
            // paint.
            b.empty.visibility = if (filtered.isEmpty() && groupsLoaded) View.VISIBLE else View.GONE
            return
        }
        val filtered = if (q.isEmpty()) allConvs
            else allConvs.filter { it.user.name.contains(q, ignoreCase = true) }
        adapter.submit(filtered)
        // Typing "a" filters names only; "ab" also shows message hits.
        hitAdapter.submit(if (q.length >= 2) hits else emptyList())
        // An empty state needs both no name matches and no hits that are eligible to show.
        val hasResults = filtered.isNotEmpty() || (q.length >= 2 && hits.isNotEmpty())
        b.empty.text = if (q.isNotEmpty()) "No results for \"$q\""
            else "No conversations yet.\nTap \"+ New\" to start one."
        b.empty.visibility = if (!hasResults && loadedOnce) View.VISIBLE else View.GONE
    }

    private suspend fun refresh() {
        val ctx = context ?: return
        try {
            // Drain anything queued offline before reading conversations.
            Outbox.flush(ctx).dropped.distinct().forEach { Ui.toast(requireActivity(), it) }
            val convs = ChatRepository.loadConversations(ctx)
            // Saved before it is rendered, so the next cold start paints this list from the cache.
            ChatCache.saveConversations(ctx, convs)
            loadedOnce = true
            allConvs = convs
            // A chat removed elsewhere may have been part of the selection — drop by id.
            selected.retainAll(convs.map { it.user.id }.toSet())
            updateSelectUi()
            showList()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            val a = activity
            // When the error is treated as an expired session, nothing else is done.
            if (a != null && Ui.handleSessionExpired(a, e)) return
            val b = binding ?: return
            // Keep showing whatever is already rendered (including the cache) on failure.
            if (allConvs.isNotEmpty() || tab != 0) return
            val cached = ChatCache.loadConversations(ctx)
            if (cached.isNotEmpty()) {
                // loadedOnce is set so later empty filters can show the empty state.
                allConvs = cached; loadedOnce = true; showList()
            } else {
                // Offline errors get a message that says chats will appear once connected.
                b.empty.text = if (Net.isOfflineError(e))
                    "You're offline.\nYour chats will appear when you connect."
                else "Couldn't load your chats."
                b.empty.visibility = View.VISIBLE
            }
        }
    }

    private fun onSearch(text: String) {
        query = text
        // Cancelled before the length check, so clearing the field also stops a pending search.
        searchJob?.cancel()
        if (text.trim().length < 2) {
            // Below two characters, old hits are dropped and only names are filtered.
            hits = emptyList(); showList(); return
        }
        // The previous hits stay listed until the new search returns.
        showList() // filter conversations instantly
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            // An edit within 300 ms cancels this job here, before any request is sent.
            delay(300) // debounce
            val ctx = context ?: return@launch
            // A failed search shows no hits rather than an error.
            hits = try { ChatRepository.searchAllMessages(ctx, text.trim()) }
                   catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
            showList()
        }
    }

    // MARK: - Selection / delete

    private fun toggle(id: String) {
        // add returns false when the id is already present, which turns the call into a remove.
        if (!selected.add(id)) selected.remove(id)
        updateSelectUi()
    }

    private fun clearSelection() { selected.clear(); updateSelectUi() }

    private fun updateSelectUi() {
        val b = binding ?: return
        adapter.setSelected(selected)
        b.selectBar.visibility = if (selected.isEmpty()) View.GONE else View.VISIBLE
        b.selCount.text = "${selected.size} selected"
    }

    private fun confirmDelete() {
        val ctx = context ?: return
        if (selected.isEmpty()) return
        val n = selected.size
        val title = if (n == 1) "Delete this chat?" else "Delete $n chats?"
        // Index 1 is "Delete for everyone", checked by `which == 1` below.
        val deletions = arrayOf("Delete for me", "Delete for everyone")
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setItems(deletions) { _, which ->
                val unsend = which == 1
                // Copied now because selection changes later through clearSelection and refresh's
                // retainAll.
                val ids = selected.toList()
                // Per chat: delete for everyone first if asked, then clear and forget the local copy.
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // Chats are processed in order and the first exception stops the loop;
                        // chats handled before it stay deleted.
                        ids.forEach { id ->
                            if (unsend) ChatRepository.deleteChatForEveryone(ctx, id)
                            ChatRepository.clearChat(ctx, id)
                            ChatCache.forgetChat(ctx, id)
                        }
                        Ui.toast(requireActivity(),
                            if (unsend) "Done. Only messages from the last hour are removed for the other person."
                            else "Chats deleted for you")
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        Ui.toast(requireActivity(), Net.message(e, "Couldn't delete the chats"))
                    }
                    // Runs whether or not the deletion succeeded, so the list and bar always
                    // resync.
                    clearSelection()
                    refresh()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun confirmBlock() {
        val ctx = context ?: return
        if (selected.isEmpty()) return
        // The ids are fixed when the dialog opens, and the message counts that copy.
        val ids = selected.toList()
        AlertDialog.Builder(ctx)
            .setMessage("Block ${ids.size} user(s)? You will no longer receive messages from them.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Block") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        // Blocks one by one; a failure skips the remaining users.
                        ids.forEach { ChatRepository.blockUser(ctx, it) }
                        Ui.toast(requireActivity(), "Blocked")
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        Ui.toast(requireActivity(), Net.message(e, "Couldn't block"))
                    }
                    // As with delete, the selection is cleared and the list reloaded on success
                    // and failure alike.
                    clearSelection()
                    refresh()
                }
            }
            .show()
    }

}
