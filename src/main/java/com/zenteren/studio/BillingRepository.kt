/*
 * Keeps a process-wide catalogue of product IDs, split into in-app and subscription lists, and
 * passes each new ID to the BillingDataSource before refreshing product details. Callers register
 * or look up products, read purchases, and start purchases through this class, and most calls
 * block the calling thread until the data source finishes. An ID counts as a subscription when the
 * caller says so or when it contains "sub_". The ID lists sit in the companion object, so every
 * instance shares them. Creating an instance starts a collector on the injected scope that
 * refreshes purchases each time the billing flow reports messages.
 */
package com.zenteren.studio

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.Purchase
import com.zenteren.studio.billing.BillingDataSource
import com.zenteren.studio.db.AugmentedSkuDetails
import com.zenteren.studio.db.GameStateRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect

class BillingRepository(
    val billingDataSource: BillingDataSource,
    gameStateRepository: GameStateRepository,
    private val defaultScope: CoroutineScope
) {
    private val messageChannel = MutableSharedFlow<Int>()

    val messages: Flow<Int>
        get() = messageChannel

    /**
     * Exposes the data source as a lifecycle observer, so the host can register it with a
     * lifecycle.
     */
    val billingLifecycle: androidx.lifecycle.LifecycleObserver
        get() = billingDataSource

    init {
        postMessagesFromBillingFlow()
    }

    /**
     * These lists are static, so IDs added through any instance are visible to all instances and
     * to the container that builds the data source.
     */
    companion object {
        val inAppProductIds = mutableListOf<String>()
        val subscriptionProductIds = mutableListOf<String>()
        val extraProductIds: List<String> = ArrayList()
        val tag = BillingRepository::class.simpleName
    }

    fun addProductId(productId: String, isSubscription: Boolean = false) {
        Log.i(tag, "addProductId called")
        Log.i(tag, "product_id: $productId")
        Log.i(tag, "isSubscription: $isSubscription")

        // With isSubscription false, "sub_vip" is still filed as a subscription because it
        // contains "sub_", while "coins" goes to the in-app list.
        if (isSubscription || productId.contains("sub_")) {
            if (subscriptionProductIds.contains(productId)) {
                Log.i(tag, "Subscription $productId already present")
            } else {
                subscriptionProductIds.add(productId)
                // The ID is added to the data source's list only when that list is non-null, but
                // it always enters the local list.
                billingDataSource.knownSubscriptionProductIds()?.add(productId)
                Log.i(tag, "Added subscription $productId")
            }
        } else {
            if (inAppProductIds.contains(productId)) {
                Log.i(tag, "Product $productId already present")
            } else {
                inAppProductIds.add(productId)
                billingDataSource.knownInAppProductIds()?.add(productId)
                Log.i(tag, "Added product $productId")
            }
        }
        // Product details are refreshed even when the ID was already present, so each call costs
        // one blocking refresh.
        updateProductInfo()
    }

    fun consumeProduct(productId: String): Job {
        Log.i(tag, "consumeProduct called")
        // Runs in a fresh standalone scope rather than defaultScope, and returns the Job so
        // makePurchase can wait for the consume to finish.
        return CoroutineScope(SupervisorJob() + Dispatchers.Default)
            .launch {
                billingDataSource.consumeInAppPurchase(productId)
            }
    }

    fun getProductIds(): Array<String> {
        Log.i(tag, "getProductIds called")
        return inAppProductIds.toTypedArray()
    }

    fun getProductInfo(productId: String, isSubscription: Boolean = false): AugmentedSkuDetails? {
        Log.i(tag, "getProductInfo called")
        // When the ID is unknown, registering it triggers a blocking refresh, so its details are
        // loaded before the lookup below.
        return if (isSubscription || productId.contains("sub_")) {
            if (!subscriptionProductIds.contains(productId)) {
                Log.i(tag, "Product ID $productId is not in the table. Fetching info from Google Play...")
                runBlocking {
                    addProductId(productId, true)
                }
                Log.i(tag, "Information fetched.")
            }
            billingDataSource.getProductDetails(productId, true)
        } else {
            if (!inAppProductIds.contains(productId)) {
                Log.i(tag, "Product ID $productId is not in the table. Fetching info from Google Play...")
                runBlocking {
                    addProductId(productId)
                }
                Log.i(tag, "Information fetched.")
            }
            billingDataSource.getProductDetails(productId)
        }
    }

    fun getProductInfo(productIds: Array<String>, isSubscription: Boolean = false): Array<AugmentedSkuDetails> {
        Log.i(tag, "getProductInfo (array) called")

        // For ["coins","sub_vip"] with isSubscription false, "coins" is filed as in-app and
        // "sub_vip" as a subscription, and each addProductId runs its own refresh first.
        if (isSubscription) {
            for (productId in productIds) {
                addProductId(productId, true)
            }
        } else {
            for (productId in productIds) {
                if (productId.contains("sub_")) {
                    addProductId(productId, true)
                } else {
                    addProductId(productId)
                }
            }
        }

        // One more refresh follows the per-ID refreshes, so the details are re-read after the
        // whole batch has been registered.
        updateProductInfo()

        // Products without details are left out of the result
        val returnArray = mutableListOf<AugmentedSkuDetails>()
        for (productId in productIds) {
            val productInfo = runBlocking {
                getProductInfo(productId, isSubscription)
            }
            if (productInfo != null) {
                returnArray.add(productInfo)
            }
        }
        return returnArray.toTypedArray()
    }

    fun getPurchasesInfo(isSubscription: Boolean = false): Map<String, Purchase?> {
        Log.i(tag, "getPurchasesInfo called")
        // These are the Play Billing product type strings that the data source is queried with.
        val productType = if (isSubscription) "subs" else "inapp"
        return runBlocking {
            billingDataSource.getPurchases(productType)
        }
    }

    fun makePurchase(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails, upgradeId: String? = null) {
        Log.i(tag, "makePurchase called")
        // In-app products are consumed first so they can be bought again
        if (!subscriptionProductIds.contains(augmentedSkuDetails.sku)) {
            // Blocks until the consume has finished, so the purchase flow never starts while the
            // earlier purchase is still held.
            runBlocking {
                consumeProduct(augmentedSkuDetails.sku).join()
            }
        }
        if (upgradeId == null) {
            billingDataSource.launchBillingFlow(activity, augmentedSkuDetails.sku)
        } else {
            billingDataSource.launchBillingFlow(activity, augmentedSkuDetails.sku, upgradeId)
        }
    }

    fun updateProductInfo() {
        Log.i(tag, "updateProductInfo called")
        // The ID lists are pushed into the data source before the refresh, so the refresh covers
        // newly added IDs.
        billingDataSource.updateProductIdLists()
        runBlocking {
            billingDataSource.refreshProductDetails()
        }
    }

    private fun postMessagesFromBillingFlow() {
        defaultScope.launch {
            try {
                // Each emission is a list, and purchases are refreshed once per message in it, so
                // a list of three messages causes three refreshes.
                billingDataSource.getBillingFlowMessages().collect { messagesList ->
                    for (message in messagesList) {
                        billingDataSource.refreshPurchases()
                    }
                }
            } catch (_: Throwable) {
                // Any throwable ends the collection, cancellation included, and it is logged here
                // rather than rethrown.
                Log.i(tag, "Collection complete")
            }
            Log.i(tag, "Collection Coroutine Scope Exited")
        }
    }
}
