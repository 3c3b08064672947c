/*
 * Checks a start with no stored session: after three seconds the splash shows its name text, has
 * started the sign-in screen and is finishing.
 */
package com.velrotra.app

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashPlaysThenOpensSignInWithoutSession() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(splash.findViewById<android.widget.TextView>(R.id.nameText)!!.text.startsWith("Alex Morgan T."))
        // This is the intent the splash passed to startActivity; the activity it names is not
        // launched here.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
    }
}
