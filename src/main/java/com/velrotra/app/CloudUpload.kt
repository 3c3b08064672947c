/*
 * Reads a content URI's display name, size and MIME type, then sends the file as a multipart form
 * POST to an upload endpoint and returns the `secure_url` from the JSON reply. The name, size and
 * mime that describe returns match the parameters upload takes. Upload builds a streaming request
 * body that reads the file in 16 KB chunks and reports whole-percent progress. It runs the
 * blocking call on the IO dispatcher and turns failed or URL-less replies into IOException.
 */
package com.velrotra.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject

/**
 * Uploads a file selected from the device to Cloudinary using an unsigned upload
 * preset, into the per-user chat folder (`chat/<userId>`).
 *
 * The file is streamed (never loaded fully into memory) and progress is reported
 * back to the caller.
 */
object CloudUpload {

    /**
     * Placed in the request path between the version segment and the resource type.
     */
    const val CLOUD_NAME = "YOUR_CLOUD_NAME"
    /** Name of the unsigned upload preset. */
    const val UPLOAD_PRESET = "All-files"
    /**
     * Equals 52,428,800 bytes.
     */
    const val MAX_BYTES = 50L * 1024 * 1024 // 50 MB

    /**
     * size is -1 when the provider reports none; kind is null for any MIME outside image, video,
     * audio or PDF.
     */
    class Info(val name: String, val size: Long, val mime: String, val kind: String?)

    /**
     * Long write and read timeouts allow files of many megabytes to finish on slow links; only
     * connecting is held to 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS).writeTimeout(3, TimeUnit.MINUTES)
        .readTimeout(3, TimeUnit.MINUTES).build()

    /** Reads the picked file's name + size + mime + kind (image/video/pdf/audio). */
    fun describe(ctx: Context, uri: Uri): Info {
        /**
         * These defaults survive when the query returns null, has no row, lacks a column or holds
         * null there.
         */
        var name = "file"; var size = -1L
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni)
                val si = c.getColumnIndex(OpenableColumns.SIZE); if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
            }
        }
        /**
         * A provider that reports no type yields the generic binary type, which later maps to a
         * null kind.
         */
        val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
        /**
         * Prefix checks pick the family, e.g. "audio/mpeg" gives "audio", while "application/zip"
         * falls through to null.
         */
        val kind = when {
            mime.startsWith("image/") -> "image"
            mime.startsWith("video/") -> "video"
            mime == "application/pdf" -> "pdf"
            mime.startsWith("audio/") -> "audio"
            else -> null
        }
        return Info(name, size, mime, kind)
    }

    /** Streams the file to Cloudinary and returns the public `secure_url`. */
    suspend fun upload(
        ctx: Context,
        uri: Uri,
        fileName: String,
        mime: String,
        sizeBytes: Long,
        userId: String,
        onProgress: (Int) -> Unit
    ): String = withContext(Dispatchers.IO) {
        // The stream is opened lazily inside writeTo, so the file is only read while execute sends
        // the body.
        val cr = ctx.applicationContext.contentResolver

        val body = object : RequestBody() {
            override fun contentType(): MediaType? = mime.toMediaTypeOrNull()
            // A size of zero or less reports -1, meaning unknown length, and no progress is
            // emitted.
            override fun contentLength(): Long = if (sizeBytes > 0) sizeBytes else -1L
            override fun writeTo(sink: BufferedSink) {
                (cr.openInputStream(uri) ?: throw IOException("Couldn't read the file")).use { input ->
                    val buf = ByteArray(16 * 1024); var read: Int
                    var total = 0L; var lastPct = -1
                    // Reads until the stream returns -1; each chunk goes straight to the sink, so
                    // memory stays at one buffer.
                    while (input.read(buf).also { read = it } >= 0) {
                        sink.write(buf, 0, read)
                        total += read
                        if (sizeBytes > 0) {
                            // With sizeBytes 200,000, the first 16,384-byte chunk gives 1,638,400
                            // / 200,000 = 8. Clamping keeps it at 100 if the file is longer than
                            // reported.
                            val pct = (total * 100 / sizeBytes).toInt().coerceIn(0, 100)
                            // Fires only on a change of percent, on the thread doing the upload
                            // rather than the main thread.
                            if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                        }
                    }
                }
            }
        }

        // The preset and folder go as plain form fields, and the file goes as a named part
        // carrying the streaming body.
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("upload_preset", UPLOAD_PRESET)   // unsigned preset
            .addFormDataPart("folder", "chat/$userId")          // chat scheme, per-user folder
            .addFormDataPart("file", fileName, body)
            .build()

        // "auto" lets the service choose the resource type from the file.
        val req = Request.Builder()
            .url("${BuildConfig.CLOUDINARY_URL}/v1_1/$CLOUD_NAME/auto/upload")
            .post(multipart).build()

        // execute blocks this IO thread; use closes the response even when an exception is thrown.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-JSON body gives null instead of throwing, so the status code can still be
            // reported.
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (!resp.isSuccessful) {
                val msg = json?.optJSONObject("error")?.optString("message").orEmpty()
                // With no error message, a 400 reply throws "Upload failed (400)".
                throw IOException(msg.ifBlank { "Upload failed (${resp.code})" })
            }
            val url = json?.optString("secure_url").orEmpty()
            // Even a success status fails when the reply holds no `secure_url`.
            if (url.isBlank()) throw IOException("Upload failed")
            url
        }
    }
}
