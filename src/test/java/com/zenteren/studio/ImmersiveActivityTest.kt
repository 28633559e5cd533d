/*
 * Checks that ImmersiveActivity keeps the decor view's system UI visibility at one fixed flag set.
 * The flags are set during create and re-applied every second. They are re-applied 300 ms after
 * the window regains focus, unless focus is lost first, and the re-applying stops once the
 * activity is destroyed. Time is advanced with the paused main looper.
 */
package com.zenteren.studio

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImmersiveActivityTest {

    @Test
    fun systemBarsStayHiddenAfterCreateEverySecondAndAfterFocusReturnsUntilDestroyed() {
        TestApp.clearProductLists()
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        val decor = activity.window.decorView
        val looper = shadowOf(Looper.getMainLooper())
        // The flags are already in place when create returns, before any posted task runs.
        assertEquals(7943, decor.systemUiVisibility)
        looper.idle()

        decor.systemUiVisibility = 0
        // One one-second period re-applies the cleared flags.
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(7943, decor.systemUiVisibility)

        decor.systemUiVisibility = 0
        activity.onWindowFocusChanged(true)
        looper.idleFor(Duration.ofMillis(299))
        // At 299 ms after focus returns, nothing has been re-applied, and at 300 ms it has.
        assertEquals(0, decor.systemUiVisibility)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(7943, decor.systemUiVisibility)

        decor.systemUiVisibility = 0
        activity.onWindowFocusChanged(true)
        looper.idleFor(Duration.ofMillis(100))
        activity.onWindowFocusChanged(false)
        looper.idleFor(Duration.ofMillis(300))
        // Losing focus 100 ms in cancels the pending re-apply, and the looper time here stays
        // under the next one-second tick.
        assertEquals(0, decor.systemUiVisibility)

        controller.destroy()
        looper.idleFor(Duration.ofMillis(2000))
        // Two full periods after destroy leave the cleared value alone.
        assertEquals(0, decor.systemUiVisibility)
    }
}
