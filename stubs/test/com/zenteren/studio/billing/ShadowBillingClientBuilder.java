/*
 * Intercepts the billing client builder. setListener stores the listener statically for build(),
 * which keeps its client in lastClient for tests. reset clears all three statics between tests.
 */
package com.zenteren.studio.billing;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Declared in robolectric.properties (shadows=...): build() hands out a FakeBillingClient. */
@Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
public class ShadowBillingClientBuilder {
    /** Set to true to get the library's real BillingClientImpl. */
    public static boolean useRealClient;
    public static PurchasesUpdatedListener listener;
    public static FakeBillingClient lastClient;

    @RealObject private BillingClient.Builder realBuilder;

    @Implementation
    public BillingClient.Builder setListener(PurchasesUpdatedListener l) {
        listener = l;
        return reflector(BuilderReflector.class, realBuilder).setListener(l);
    }

    @Implementation
    public BillingClient build() {
        if (useRealClient) {
            return reflector(BuilderReflector.class, realBuilder).build();
        }
        lastClient = new FakeBillingClient(listener);
        return lastClient;
    }

    @Resetter
    public static void reset() {
        useRealClient = false;
        listener = null;
        lastClient = null;
    }

    @ForType(BillingClient.Builder.class)
    interface BuilderReflector {
        @Direct
        BillingClient.Builder setListener(PurchasesUpdatedListener l);

        @Direct
        BillingClient build();
    }
}
