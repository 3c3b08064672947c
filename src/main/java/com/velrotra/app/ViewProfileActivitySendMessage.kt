package com.velrotra.app

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.CancellationException

internal suspend fun ViewProfileActivity.sendMessage(p: ProfileRepository.Profile, text: String, dialog: BottomSheetDialog, view: View) {
        try {
            // Sends a single message to the viewed profile.
            ProfileRepository.sendOneMessage(this, p.id, text)
            // Reached only after a successful send, so on failure the dialog stays open with its
            // text.
            dialog.dismiss()
            // Messaging marks the relationship as waiting; an existing
            // PENDING state is kept as WAITING_PENDING.
            rel = if (rel == ProfileRepository.Rel.PENDING) {
                ProfileRepository.Rel.WAITING_PENDING
            } else {
                ProfileRepository.Rel.WAITING
            }
            headerAdapter.refresh()
            // Runs after rel is updated, so the new state is cached.
            cacheNow()
            Ui.toast(this, "Message sent!")
        } catch (e: Exception) {
            // Rethrown so cancellation propagates instead of showing a failure toast.
            if (e is CancellationException) throw e
            // Restored only on failure.
            view.isEnabled = true; view.alpha = 1f
            if (!Ui.handleSessionExpired(this, e)) Ui.toast(this, "Failed to send message")
        }
    }
