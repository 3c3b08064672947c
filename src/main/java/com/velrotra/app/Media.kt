package com.velrotra.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Multi-file posts: when fileType == "multi", fileUrl holds a JSON array of
 * {url, type, name} objects.
 */
object Media {

    fun parse(fileType: String?, fileUrl: String?): List<MediaItem> {
        if (fileUrl.isNullOrBlank() || fileType == null) return emptyList()
        // Any non-multi type passes fileUrl through unchanged as a single item, keeping the raw
        // type string and an empty name.
        if (fileType != "multi") return listOf(MediaItem(fileUrl, fileType))
        return try {
            val arr = JSONArray(fileUrl)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                val url = o.optString("url")
                // optString gives "" for a missing key, so entries without a url are dropped and a
                // missing type falls back to "image".
                if (url.isBlank()) null
                else MediaItem(url, o.optString("type", "image"), o.optString("name"))
            }
        } catch (_: Exception) {
            // Malformed JSON, or any non-object entry, empties the whole list rather than
            // returning the entries read so far.
            emptyList()
        }
    }

    fun toJson(items: List<MediaItem>): String =
        JSONArray().apply {
            items.forEach { put(JSONObject().put("url", it.url).put("type", it.type).put("name", it.name)) }
        }.toString()

    /**
     * A light preview URL for the feed: Cloudinary images get resized/optimised
     * in the URL itself, and video thumbnails use Cloudinary's poster capability
     * (`so_0` = first frame) to serve a small JPEG instead of the whole file.
     * Anything else (PDFs, non-Cloudinary hosts) just gets the original URL.
     */
    fun thumb(item: MediaItem, width: Int = 600): String {
        val marker = "/upload/"
        val i = item.url.indexOf(marker)
        // Only Cloudinary URLs with an /upload/ segment are rewritten, since the transform goes
        // right after that segment.
        if (i < 0 || !item.url.contains("cloudinary.com")) return item.url
        val head = item.url.substring(0, i + marker.length)
        val tail = item.url.substring(i + marker.length)
        return when (item.type) {
            "image" -> "${head}w_$width,c_limit,q_auto/$tail"
            // so_0 = first frame.
            "video" -> {
                // Swaps the extension for .jpg, e.g. "v1/clip.mp4" gives
                // ".../upload/so_0,w_600,c_limit,q_auto/v1/clip.jpg".
                val dot = tail.lastIndexOf('.')
                val base = if (dot > 0) tail.substring(0, dot) else tail
                "${head}so_0,w_$width,c_limit,q_auto/$base.jpg"
            }
            else -> item.url
        }
    }
}
