package com.velrotra.app

/** Shows a toast when a voice note can't be played. */
internal class VoiceNoteErrorHandler(private val activity: GroupChatActivity) : (String) -> Unit {
    override fun invoke(why: String) {
        // The reason string is shown to the user exactly as given.
        Ui.toast(activity, "Couldn't play this voice note ($why)")
    }
}
