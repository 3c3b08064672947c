/*
 * One media attachment: its URL, its type, and an optional display name.
 */
package com.velrotra.app

data class MediaItem(val url: String, val type: String, val name: String = "")
