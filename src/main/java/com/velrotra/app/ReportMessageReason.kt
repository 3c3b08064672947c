package com.velrotra.app

/** Called with the reason chosen for reporting [message]. */
internal class ReportMessageReason(private val activity: ChatActivity, private val message: ChatRepository.Message) : (String) -> Unit {
    override fun invoke(reason: String) {
        // Passes the chosen reason along with the message captured at construction.
        activity.doReportMessage(message, reason)
    }
}
