package com.velrotra.app

/**
 * One row of the group chat list: a message, a system line or a day header. [sig] changes
 * whenever the row has to be drawn again (ChatDiffCallback compares it).
 */
sealed class GRow {
    abstract val sig: String

    /** A member's message; [extra] carries what else the row shows (reactions, mentions, tag). */
    class Chat(val m: GroupRepository.Msg, extra: String = "") : GRow() {
        override val sig = listOf(m.id, m.content, m.fileUrl, m.fileType, m.pending, extra).joinToString("|")
    }

    /** A system line (joined, left, renamed…). */
    class Sys(val m: GroupRepository.Msg) : GRow() {
        override val sig = "sys|${m.id}|${m.content}"
    }

    /** A day header between messages of different days. */
    class Day(val label: String) : GRow() {
        override val sig = "day|$label"
    }
}
