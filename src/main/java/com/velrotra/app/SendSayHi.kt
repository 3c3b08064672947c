package com.velrotra.app

import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

// Send the opening message, then straight into the chat with this person.
internal suspend fun EveryoneFragment.sendSayHi(person: EveryoneRepository.Person, text: String, sheet: BottomSheetDialog, sending: Ref.BooleanRef) {
    try {
        // Through the chat-request gate like any first message.
        ChatRepository.sendMessage(act, person.id, text)
        links = EveryoneRepository.Links(links.status, links.chatted + person.id)
        EveryoneFragment.memLinks = links
        recompute()
        sheet.dismiss()
        startChat(person)
    } catch (e: Exception) {
        // Rethrow so cancellation is not reported to the user as a send failure.
        if (e is CancellationException) throw e
        // Reset only on failure so the user can retry; success closes the sheet.
        sending.element = false
        if (!Ui.handleSessionExpired(act, e)) Ui.toast(act, "Couldn't send. Try again.")
    }
}
