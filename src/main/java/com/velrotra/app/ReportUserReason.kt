package com.velrotra.app

/** Called with the reason chosen for reporting the other user. */
internal class ReportUserReason(private val activity: ChatActivity) : (String) -> Unit {
    override fun invoke(reason: String) {
        // The callback carries only the reason; the activity supplies the reported user.
        activity.doReportUser(reason)
    }
}
