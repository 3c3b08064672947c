// Local stand-in for LiveKit's Android SDK (io.livekit:livekit-android), not the real library.
// The video surface LiveVideoEngine draws into. Here it is a plain View that draws nothing: it
// only records whether a room initialised it and whether it was released.
package io.livekit.android.renderer

import android.content.Context
import android.util.AttributeSet
import android.view.View

open class TextureViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {
    /** Stand-in only: set by Room.initVideoRenderer. */
    var initialized = false
        internal set

    /** Stand-in only: set by [release]. */
    var released = false
        private set

    fun release() {
        released = true
        initialized = false
    }
}
