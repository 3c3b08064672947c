/*
 * Holds a conversation's preview, time, sender side and a changeable unread count.
 */
package com.velrotra.app

class ConversationAcc(
    val preview: String,
    val time: Long,
    val fromMe: Boolean,
    var unread: Int
)
