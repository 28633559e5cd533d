package com.zenteren.studio

import android.os.Looper
import com.zenteren.studio.billing.FakeBillingClient
import com.zenteren.studio.billing.ShadowBillingClientBuilder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the app as the host does, on a fresh billing stand-in and empty product lists. */
object TestApp {
    fun resetBilling() {
        ShadowBillingClientBuilder.reset()
        BillingRepository.inAppProductIds.clear()
        BillingRepository.subscriptionProductIds.clear()
    }

    fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    val store: FakeBillingClient get() = ShadowBillingClientBuilder.lastClient
}
