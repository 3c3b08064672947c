/*
 * Validates the phone, age and selfie photo in that order, toasting the first check that fails.
 * When all pass, it launches a coroutine on the activity's lifecycle scope. That coroutine fetches
 * the user id, uploads the photo and submits the request with the returned URL. The shared sending
 * flag is set before launch and cleared afterwards, so taps during an upload return early.
 */
package com.velrotra.app

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** Validates the host request form, uploads the verification photo and
 * submits the request; [sending] guards against double submits. */
internal class HostRequestSend(
    private val activity: LiveClassesActivity,
    private val phone: EditText,
    private val age: EditText,
    private val whats: EditText,
    private val dialog: BottomSheetDialog,
    private val onSent: () -> Unit,
    private val sending: Ref.BooleanRef,
) : () -> Unit {
    override fun invoke() {
        if (sending.element) return
        val ph = phone.text.toString().trim()
        val ag = age.text.toString().trim().toIntOrNull()
        val uri = activity.selfieUri
        when {
            ph.length < 7 -> activity.toast("Enter a valid phone number")
            // The age must parse as an integer from 13 to 120 inclusive, so "12" or "abc" are both
            // rejected.
            ag == null || ag < 13 || ag > 120 -> activity.toast("Enter a valid age")
            // The photo counts only if a URI is set and its file exists with a nonzero length.
            uri == null || activity.selfieFile?.exists() != true || (activity.selfieFile?.length() ?: 0L) == 0L -> activity.toast("Take your verification photo first")
            else -> {
                sending.element = true; activity.toast("Sending…")
                activity.lifecycleScope.launch {
                    try {
                        val userId = LiveRepository.myId(activity)
                        val meta = CloudUpload.describe(activity, uri)
                        val url = CloudUpload.upload(activity, uri, meta.name, meta.mime, meta.size, userId) {}
                        // A blank third field is sent as null; a non-null result is an error
                        // message that is toasted as it stands.
                        val err = LiveRepository.submitHostRequest(activity, ph, whats.text.toString().trim().ifBlank { null }, ag, url)
                        if (err != null) activity.toast(err)
                        else {
                            activity.toast("Request sent — we'll review it soon")
                            activity.hostRequest = "pending"
                            dialog.dismiss(); onSent()
                        }
                    } catch (e: Exception) { activity.toast("Couldn't send your request — try again") }
                    // This runs after both a failure and a caught exception, which re-enables
                    // sending.
                    sending.element = false
                }
            }
        }
    }
}
