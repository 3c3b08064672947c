/*
 * Holds one message's text and time together with an `other` string.
 */
package com.velrotra.app

class RawMessage(
    val other: String,
    val text: String,
    val time: Long
)
