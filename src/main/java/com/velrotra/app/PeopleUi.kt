/*
 * A helper object for the people screens, with no state of its own beyond one HTTP client. It
 * holds fixed colour ints, parsed once when the object is first used, a dp conversion, tinted and
 * shaped drawables, small prebuilt views, initials for avatars and a suspending image download.
 * The view builders take a Context on each call instead of keeping one. They also build on one
 * another: the back button is an icon given a rounded surface background.
 */
package com.velrotra.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Colours and small view helpers of the people screens (notifications, follows, people lists). */
object PeopleUi {
    val BG = Color.parseColor("#14101F")
    val PRIMARY = Color.parseColor("#8C36FF")
    val WHITE = Color.WHITE
    val SOFT = Color.parseColor("#C7B2FF")
    val DANGER = Color.parseColor("#FF4D6D")
    val SURFACE = Color.parseColor("#1F1B2E")
    val DIVIDER = Color.parseColor("#2E2547")
    val MUTED = Color.parseColor("#9C97B0")
    val BORDER = Color.parseColor("#3A3452")

    /**
     * One client is shared by every loadBitmap call, so its connection pool is reused across
     * downloads.
     */
    private val http = OkHttpClient()

    fun dp(ctx: Context, v: Int): Int = ctx.dp(v)

    /**
     * mutate() gives the drawable its own state, so the tint doesn't reach other drawables from
     * the same resource; a null drawable passes through as null.
     */
    fun tinted(ctx: Context, res: Int, color: Int): Drawable? =
        ContextCompat.getDrawable(ctx, res)?.mutate()?.apply { setTint(color) }

    /** A rounded rectangle; radius and stroke width in pixels, no stroke when its colour is 0. */
    fun rounded(fill: Int, radiusPx: Int, stroke: Int = 0, strokeW: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radiusPx.toFloat()
            // Both checks must hold for a border: a stroke colour of 0 or a width of 0 leaves the
            // shape without one.
            if (stroke != 0 && strokeW > 0) setStroke(strokeW, stroke)
        }

    fun oval(color: Int): GradientDrawable = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }

    fun icon(ctx: Context, res: Int, tint: Int, padDp: Int): ImageView = ImageView(ctx).apply {
        setImageResource(res)
        setColorFilter(tint)
        // The padding is given in dp, converted once and used on all four sides, so the image
        // shrinks inside it.
        val p = dp(ctx, padDp)
        setPadding(p, p, p, p)
    }

    fun backButton(ctx: Context, onTap: () -> Unit): View =
        icon(ctx, R.drawable.ic_dv_back, WHITE, 6).apply {
            background = rounded(SURFACE, dp(ctx, 18))
            contentDescription = "Back"
            setOnClickListener { onTap() }
        }

    /** The given initials, else the first letters of the first two words of [name]. */
    fun initialsOf(name: String, initials: String?): String =
        initials?.trim()?.takeIf { it.isNotEmpty() }?.take(2)?.uppercase()
            ?: name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
                .joinToString("") { it.take(1) }.uppercase().ifEmpty { "?" }

    fun toast(ctx: Context, msg: String) = Ui.toast(ctx, msg)

    /** Downloads and decodes an image; null on any failure. */
    suspend fun loadBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            // use closes the response. A non-2xx status or a missing body gives null, and
            // decodeStream itself returns null for bytes it can't decode.
            http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) null else r.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
            }
        } catch (_: Exception) {
            null
        }
    }
}
