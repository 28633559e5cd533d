/*
 * Starts MainActivity under Robolectric and checks the first screen. The nav host shows a
 * GameFragment, and its WebView has loaded the bundled index page. That WebView is the one
 * JavascriptBridge holds, and the bridge is registered with it under the name "Android". A click
 * on the play button hides both the button and the start image.
 */
package com.zenteren.studio

import android.view.View
import android.webkit.WebView
import androidx.fragment.app.FragmentContainerView
import com.zenteren.studio.ui.GameFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() = TestApp.clearProductLists()

    @Test
    fun startShowsGameScreenAndPlayButtonHidesStartImage() {
        val activity = TestApp.start()
        val container = activity.findViewById<FragmentContainerView>(R.id.nav_host_fragment)
        assertTrue(activity.supportFragmentManager.findFragmentById(container.id) is GameFragment)

        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(webView).lastLoadedUrl)
        assertSame(webView, JavascriptBridge.instance.webView)
        assertSame(JavascriptBridge.instance, shadowOf(webView).getJavascriptInterface("Android"))

        val playButton = activity.findViewById<View>(R.id.playButton)
        val startImage = activity.findViewById<View>(R.id.imageView2)
        assertEquals(View.VISIBLE, playButton.visibility)
        // performClick returns true only when a click listener is set, so this also proves the
        // button has one.
        assertTrue(playButton.performClick())
        assertEquals(View.GONE, playButton.visibility)
        assertEquals(View.GONE, startImage.visibility)
    }
}
