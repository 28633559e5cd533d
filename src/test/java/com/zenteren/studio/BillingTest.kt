/*
 * Drives JavascriptBridge and BillingRepository against TestApp's in-memory store in Robolectric.
 * The store records consumed tokens, launched flows and purchase queries for the assertions.
 * Purchases are signed with wrongSignature, so none of them is counted as held. Asynchronous steps
 * are awaited with waitUntil.
 */
package com.zenteren.studio

import android.util.Base64
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingResult
import com.zenteren.studio.billing.ShadowBillingClientBuilder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val bridge get() = JavascriptBridge.instance
    private val repository get() = bridge.repository

    /** A well-formed signature that no key of the app's made. */
    private val wrongSignature = Base64.encodeToString(ByteArray(256) { it.toByte() }, Base64.NO_WRAP)

    @Before
    fun setUp() = TestApp.clearProductLists()

    private fun startWithCatalog() {
        TestApp.start()
        TestApp.store.addProduct("coins_100", SkuType.INAPP, "100 coins", "0,99 €", "A bag of coins")
        TestApp.store.addProduct("sub_gold", SkuType.SUBS, "Gold", "4,99 €", "Gold membership")
    }

    @Test
    fun addProductIdFilesSubscriptionsApartAndGetProductIdsPrintsInAppIds() {
        startWithCatalog()
        bridge.addProductId(arrayOf("coins_100", "sub_gold"))

        // addProductId files each id by the type that the store reports for it.
        assertEquals(listOf("coins_100"), BillingRepository.inAppProductIds)
        assertEquals(listOf("sub_gold"), BillingRepository.subscriptionProductIds)
        assertTrue("coins_100" in repository.billingDataSource.knownInAppProductIds())
        assertTrue("sub_gold" in repository.billingDataSource.knownSubscriptionProductIds())
        assertEquals("100 coins", repository.billingDataSource.getProductDetails("coins_100")!!.title)
        assertEquals("Gold", repository.billingDataSource.getProductDetails("sub_gold", true)!!.title)

        // printedBy captures what the call writes to standard output.
        assertEquals("Found product: coins_100", printedBy { bridge.getProductIds() })
    }

    @Test
    fun getProductInfoListsKnownProductsAndOwnsNoPurchaseThatDoesNotVerify() {
        startWithCatalog()
        TestApp.store.addPurchase("coins_100", "token-1", System.currentTimeMillis(), wrongSignature)

        val result = JSONObject(bridge.getProductInfo(arrayOf("coins_100", "sub_gold", "not_in_store"))).getJSONArray("r")

        // not_in_store has no store details, so it is left out, which leaves two entries.
        assertEquals(2, result.length())
        val coins = result.getJSONObject(0)
        assertEquals("coins_100", coins.getString("storeId"))
        assertEquals("100 coins", coins.getString("title"))
        assertEquals("0,99 €", coins.getString("price"))
        // With no counted purchase, start_date is 0 and inCollection is absent.
        assertEquals(0L, coins.getLong("start_date"))
        assertFalse(coins.has("inCollection"))
        assertEquals("sub_gold", result.getJSONObject(1).getString("storeId"))
        assertFalse(result.getJSONObject(1).has("inCollection"))
    }

    @Test
    fun purchaseProductConsumesInAppProductFirstThenLaunchesFlow() {
        startWithCatalog()
        TestApp.store.addPurchase("coins_100", "token-2", System.currentTimeMillis(), wrongSignature)

        bridge.PurchaseProduct("coins_100")
        // The purchase is consumed even though its signature does not verify, because
        // consumeInAppPurchase looks in the store's own list.
        assertEquals(listOf("token-2"), TestApp.store.consumedTokens)
        assertEquals(listOf("coins_100"), TestApp.store.launchedFlows)

        bridge.PurchaseProduct("not_in_store")
        // With no details for the id, launchBillingFlow returns without starting a flow.
        assertEquals(listOf("coins_100"), TestApp.store.launchedFlows)
    }

    @Test
    fun consumeProductDropsTheStoresInAppPurchase() {
        startWithCatalog()
        TestApp.store.addPurchase("coins_100", "token-3", System.currentTimeMillis(), wrongSignature)

        bridge.consumeProduct("coins_100")
        // Consumption runs in a coroutine, so the test waits for the store to change.
        waitUntil { TestApp.store.purchases.isEmpty() }
        assertEquals(listOf("token-3"), TestApp.store.consumedTokens)
    }

    @Test
    fun resumeAndBillingFlowMessagesRefreshPurchases() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // the connection and the first resume each query in-app and subscription purchases
        waitUntil { TestApp.store.purchaseQueries >= 4 }
        val queries = TestApp.store.purchaseQueries

        // No purchase flow is open, so onResume queries purchases again.
        controller.pause().resume()
        waitUntil { TestApp.store.purchaseQueries > queries }

        val afterResume = TestApp.store.purchaseQueries
        val purchase = TestApp.store.addPurchase("coins_100", "token-4", 1L, wrongSignature)
        // Calls the update listener that the client builder registered, as the store would after a
        // flow ends. The purchase does not verify, yet the skus are still emitted, and the test
        // expects the emission to lead to a new purchase query.
        ShadowBillingClientBuilder.listener.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), mutableListOf(purchase))
        waitUntil { TestApp.store.purchaseQueries > afterResume }
    }

    @Test
    fun viewModelFactoriesMakeOnlyTheirOwnModel() {
        TestApp.start()
        val billingFactory = BillingViewModel.BillingViewModelFactory(repository)
        val subscriptionFactory = SubscriptionViewModel.SubscriptionViewModelFactory(repository)

        assertNotNull(billingFactory.create(BillingViewModel::class.java))
        assertNotNull(subscriptionFactory.create(SubscriptionViewModel::class.java))
        // Each factory rejects a model class other than its own with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { billingFactory.create(SubscriptionViewModel::class.java) }
        assertThrows(IllegalArgumentException::class.java) { subscriptionFactory.create(BillingViewModel::class.java) }
    }
}
