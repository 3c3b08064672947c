package com.velrotra.app

import android.view.View
import java.util.concurrent.CancellationException

// Uploads the picked files one at a time; the text and reply go with the first file only.
internal suspend fun GroupChatActivity.sendFiles(
    files: List<GroupChatActivity.Picked>,
    text: String,
    reply: String?,
    usedMentions: List<GroupRepository.MentionHit>,
    g: GroupRepository.GroupInfo
) {
    // Uploads run in order; each file's message is sent before the next upload starts.
    try {
        files.forEachIndexed { i, f ->
            val url = CloudUpload.upload(this, f.uri, f.name, f.mime, f.size, me, UploadProgressListener(this, i, files))
            GroupRepository.send(this, groupId, if (i == 0) text else "",
                if (i == 0) reply else null,
                GroupRepository.Draft(f.type, url, f.name, null))
                .also { afterSent(it, if (i == 0) text else "", if (i == 0) usedMentions else emptyList(), g) }
            picked.remove(f); renderTray()
            if (i == 0) { input.setText(""); mentions.clear(); clearReply() }
        }
        // Each sent file leaves the tray, and the input, mentions and reply go once the first file
        // is sent; a failure keeps only what was not sent yet for another try.
        picked.clear(); renderTray(); input.setText(""); mentions.clear(); clearReply()
    } catch (e: Exception) { if (e is CancellationException) throw e; fail(e, "Couldn't send the files") }
    finally { sending = false; uploadBar.visibility = View.GONE }
}
