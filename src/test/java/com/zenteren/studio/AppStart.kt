/*
 * Runs MainActivity through its full create, start and resume in Robolectric with native graphics,
 * so the drawn window reflects real rendering rather than empty shadow bitmaps.
 */
package com.zenteren.studio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, run by the README's start command and left out of the test run: Robolectric
 * launches MainActivity as a device would, the window is drawn into target/screen.png and the
 * url that the WebView loaded is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the tasks posted to the main looper, so the layout pass and the page load are done
        // before drawing.
        shadowOf(Looper.getMainLooper()).idle()
        val window = activity.window.decorView
        // The bitmap takes the decor view's laid-out size.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The target directory must exist; PNG ignores the quality argument.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val webView = activity.findViewById<WebView>(R.id.webview)
        // Prints the last url handed to loadUrl, as recorded by Robolectric's WebView shadow, not
        // a page that was rendered.
        println("Page loaded: " + shadowOf(webView).lastLoadedUrl)
    }
}
