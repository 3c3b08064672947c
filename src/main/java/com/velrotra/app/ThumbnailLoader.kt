package com.velrotra.app

/**
 * Loads a thumbnail bitmap in the background and applies it to the holder, but only
 * if the holder still shows the same position (it may have been recycled meanwhile).
 */
internal class ThumbnailLoader(
    private val t: String,
    private val h: NotificationsActivity.VH,
    private val position: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val bmp = PeopleUi.loadBitmap(t)
        // A null bitmap keeps the current image. A changed position means the holder was recycled,
        // so the stale bitmap is dropped.
        if (bmp != null && h.adapterPosition == position) h.thumb.setImageBitmap(bmp)
    }
}
