/*
 * Helpers the Robolectric tests share. start runs MainActivity through its full setup and then
 * drains the main looper. store reads the billing client that the shadow builder made last.
 * waitUntil polls for background work, and printedBy captures console output.
 */
package com.zenteren.studio

import android.os.Looper
import com.zenteren.studio.billing.FakeBillingClient
import com.zenteren.studio.billing.ShadowBillingClientBuilder
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as the host does. Each test's application builds a fresh billing stand-in; the
 * repository's shared product lists are emptied.
 */
object TestApp {
    fun clearProductLists() {
        BillingRepository.inAppProductIds.clear()
        BillingRepository.subscriptionProductIds.clear()
    }

    fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work that setup posted to the main looper, so its effects are in place before
        // the caller looks at views.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    val store: FakeBillingClient get() = ShadowBillingClientBuilder.lastClient
}

/** Waits up to five seconds for work that the app runs on its own coroutine threads. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!condition()) {
        // check throws IllegalStateException with "timed out" once 5000 ms have passed; the
        // condition is tested again every 10 ms until then.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

/** What the block prints to System.out. */
fun printedBy(block: () -> Unit): String {
    val printed = ByteArrayOutputStream()
    val out = System.out
    System.setOut(PrintStream(printed, true))
    try {
        block()
    } finally {
        System.setOut(out)
    }
    return printed.toString().trim()
}
