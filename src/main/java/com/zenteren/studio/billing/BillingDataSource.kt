/*
 * Keeps two tables keyed by product id, one for in-app products and one for subscriptions, each
 * holding the store's details and the purchase counted for that product, and fills them from the
 * billing client. Construction starts the connection. Once setup reports OK, a coroutine on
 * defaultScope queries details and then purchases, and a lost connection is retried after a
 * second. Every purchase, whether from a refresh or from onPurchasesUpdated, passes through
 * processPurchases, which counts only purchased, signature-verified ones and consumes or
 * acknowledges them. Callback-style client calls are wrapped as suspend functions, so the tables
 * are touched from client callbacks and coroutine threads alike.
 */
package com.zenteren.studio.billing

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.zenteren.studio.db.AugmentedSkuDetails
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Talks to Google Play's billing service: keeps the known product ids, their details and the
 * purchases that verify, and launches purchase flows.
 */
class BillingDataSource private constructor(
    application: Application,
    private val defaultScope: CoroutineScope,
    inAppIds: Array<String>,
    subscriptionIds: Array<String>,
    autoConsumeIds: Array<String>
) : DefaultLifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    /** One row of the product table: the store's details and the verified purchase held, if any. */
    private class ProductEntry {
        /**
         * Written by coroutines on defaultScope and read by getProductDetails, getPurchases and
         * launchBillingFlow from whatever thread calls them, hence volatile.
         */
        @Volatile var skuDetails: SkuDetails? = null
        @Volatile var purchase: Purchase? = null
    }

    /**
     * These are the live lists that knownInAppProductIds and knownSubscriptionProductIds hand out,
     * so ids that callers add are used by the next updateProductIdLists or refreshProductDetails.
     */
    private val inAppProductIds = CopyOnWriteArrayList(inAppIds)
    private val subscriptionProductIds = CopyOnWriteArrayList(subscriptionIds)
    private val autoConsumeProductIds = autoConsumeIds.toSet()
    /**
     * Entries are never removed: a product that stops being held keeps its entry with purchase set
     * back to null.
     */
    private val inAppTable = ConcurrentHashMap<String, ProductEntry>()
    private val subscriptionTable = ConcurrentHashMap<String, ProductEntry>()
    /**
     * With no replay and no buffer, emit suspends until current collectors take the list, and a
     * list emitted with no collector is lost.
     */
    private val billingFlowMessages = MutableSharedFlow<List<String>>()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set just before a purchase flow launches and cleared when the launch fails or
     * onPurchasesUpdated arrives; onResume reads it.
     */
    @Volatile
    private var billingFlowInProcess = false

    private val billingClient: BillingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /**
     * This block must stay below billingClient, because property initializers and init blocks run
     * top to bottom and startConnection needs the built client; callbacks can therefore arrive
     * before create returns.
     */
    init {
        billingClient.startConnection(this)
    }

    companion object {
        private const val TAG = "BillingDataSource"
        private const val RECONNECT_DELAY_MILLIS = 1000L

        fun create(
            application: Application,
            scope: CoroutineScope,
            inAppIds: Array<String>,
            subscriptionIds: Array<String>,
            autoConsumeIds: Array<String>
        ) = BillingDataSource(application, scope, inAppIds, subscriptionIds, autoConsumeIds)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d(TAG, "onBillingSetupFinished: ${billingResult.responseCode} ${billingResult.debugMessage}")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Details and purchases are refreshed one after the other inside a single coroutine.
            defaultScope.launch {
                refreshProductDetails()
                refreshPurchases()
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        // Each disconnect posts one retry on the main looper, one second later.
        handler.postDelayed({ billingClient.startConnection(this) }, RECONNECT_DELAY_MILLIS)
    }

    override fun onResume(owner: LifecycleOwner) {
        // While a purchase flow is open, the refresh is skipped; the flow's result comes through
        // onPurchasesUpdated, which also clears the flag.
        if (!billingFlowInProcess) {
            defaultScope.launch { refreshPurchases() }
        }
    }

    fun knownInAppProductIds(): MutableList<String> = inAppProductIds

    fun knownSubscriptionProductIds(): MutableList<String> = subscriptionProductIds

    fun updateProductIdLists() {
        // putIfAbsent leaves existing entries, with their details and purchases, untouched; only
        // ids new to the lists get empty entries.
        for (id in inAppProductIds) inAppTable.putIfAbsent(id, ProductEntry())
        for (id in subscriptionProductIds) subscriptionTable.putIfAbsent(id, ProductEntry())
    }

    fun getBillingFlowMessages(): Flow<List<String>> = billingFlowMessages

    suspend fun refreshProductDetails() {
        queryDetails(BillingClient.SkuType.INAPP, inAppProductIds)
        queryDetails(BillingClient.SkuType.SUBS, subscriptionProductIds)
    }

    private suspend fun queryDetails(type: String, ids: List<String>) {
        // An empty id list makes no store call.
        if (ids.isEmpty()) return
        val params = SkuDetailsParams.newBuilder().setType(type).setSkusList(ids.toList()).build()
        val details = suspendCancellableCoroutine<List<SkuDetails>?> { continuation ->
            billingClient.querySkuDetailsAsync(params) { result, list ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "querySkuDetailsAsync failed: ${result.responseCode} ${result.debugMessage}")
                }
                // The list is passed on even after a failed query; a null list ends queryDetails
                // without touching the tables.
                continuation.resume(list)
            }
        } ?: return
        for (skuDetails in details) {
            // Entries are keyed by the sku the store returns, so an id the store does not know
            // gets no details, and getProductDetails returns null for it.
            tableFor(type).getOrPut(skuDetails.sku) { ProductEntry() }.skuDetails = skuDetails
        }
    }

    fun getProductDetails(id: String, isSubscription: Boolean = false): AugmentedSkuDetails? {
        // Returns null when the id has no entry or its details are not yet loaded; the first
        // argument below is true exactly when no purchase is held.
        val entry = (if (isSubscription) subscriptionTable else inAppTable)[id] ?: return null
        val details = entry.skuDetails ?: return null
        return AugmentedSkuDetails(entry.purchase == null, details.sku, details.type, details.price,
            details.title, details.description, details.originalJson)
    }

    private fun tableFor(type: String) = if (type == BillingClient.SkuType.SUBS) subscriptionTable else inAppTable

    suspend fun refreshPurchases() {
        refreshPurchases(BillingClient.SkuType.INAPP)
        refreshPurchases(BillingClient.SkuType.SUBS)
    }

    /** Asks the store for the purchases of one type and keeps those that verify. */
    private suspend fun refreshPurchases(type: String) {
        // A failed query returns null and leaves the held purchases as they were, whereas an empty
        // list clears them through the loop below.
        val purchases = queryPurchases(type) ?: return
        val table = tableFor(type)
        val held = processPurchases(purchases)
        // The loop runs over the union of ids. Example: the table holds coins_100 with a purchase
        // and held is empty, so coins_100's purchase becomes null; a held id missing from the
        // table gets a new entry.
        for (id in table.keys + held.keys) table.getOrPut(id) { ProductEntry() }.purchase = held[id]
    }

    private suspend fun queryPurchases(type: String): List<Purchase>? =
        suspendCancellableCoroutine { continuation ->
            billingClient.queryPurchasesAsync(type) { result, list ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    continuation.resume(list)
                } else {
                    Log.e(TAG, "queryPurchasesAsync failed: ${result.responseCode} ${result.debugMessage}")
                    continuation.resume(null)
                }
            }
        }

    /**
     * Counts the purchases that verify, consumes the auto-consume ones and acknowledges the others;
     * returns those still held, by product id.
     */
    private suspend fun processPurchases(purchases: List<Purchase>): Map<String, Purchase> {
        val held = HashMap<String, Purchase>()
        for (purchase in purchases) {
            // Pending and other non-purchased states are neither counted nor acknowledged.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            if (!SignatureVerifier.verifyPurchase(purchase.originalJson, purchase.signature)) {
                Log.e(TAG, "Purchase of ${purchase.skus} does not verify")
                continue
            }
            // A purchase with any auto-consume id is consumed and dropped; if consumption fails,
            // it stays held, and a later refresh tries again.
            if (purchase.skus.any { it in autoConsumeProductIds }) {
                if (consume(purchase)) continue
            } else if (!purchase.isAcknowledged) {
                // The acknowledgment's result is not checked: the purchase is counted either way.
                acknowledge(purchase)
            }
            // A purchase covering several skus is stored under each of its ids.
            for (id in purchase.skus) held[id] = purchase
        }
        return held
    }

    private suspend fun consume(purchase: Purchase): Boolean = suspendCancellableCoroutine { continuation ->
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.consumeAsync(params) { result, _ ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "consumeAsync failed: ${result.responseCode} ${result.debugMessage}")
            }
            // Resumes with true only for an OK response.
            continuation.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
        }
    }

    private suspend fun acknowledge(purchase: Purchase) = suspendCancellableCoroutine<Unit> { continuation ->
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.acknowledgePurchase(params) { result ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "acknowledgePurchase failed: ${result.responseCode} ${result.debugMessage}")
            }
            continuation.resume(Unit)
        }
    }

    /** The verified purchases of one type ("inapp" or "subs"), by product id, after asking the store. */
    suspend fun getPurchases(type: String): Map<String, Purchase> {
        // If the store query fails, the map reflects the purchases the table already held.
        refreshPurchases(type)
        val owned = HashMap<String, Purchase>()
        for ((id, entry) in tableFor(type)) entry.purchase?.let { owned[id] = it }
        return owned
    }

    suspend fun consumeInAppPurchase(id: String) {
        // Searches the store's own list rather than the table, so it also finds purchases that
        // processPurchases did not count, such as ones whose signature does not verify.
        val purchase = queryPurchases(BillingClient.SkuType.INAPP)?.firstOrNull { id in it.skus }
        if (purchase == null) {
            Log.e(TAG, "No in-app purchase of $id to consume")
            return
        }
        // The table entry is cleared only when the consume succeeds.
        if (consume(purchase)) inAppTable[id]?.purchase = null
    }

    fun launchBillingFlow(activity: Activity, id: String, vararg upgradeIds: String) {
        // The in-app table is searched first, so an id present in both tables resolves to its
        // in-app details.
        val skuDetails = (inAppTable[id] ?: subscriptionTable[id])?.skuDetails
        if (skuDetails == null) {
            Log.e(TAG, "No details for $id: the purchase flow is not launched")
            return
        }
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
        // The first upgrade id that holds a subscription supplies the token of the subscription
        // being replaced; with none, a plain purchase flow launches.
        val heldSubscription = upgradeIds.firstNotNullOfOrNull { subscriptionTable[it]?.purchase }
        if (heldSubscription != null) {
            params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldSkuPurchaseToken(heldSubscription.purchaseToken).build())
        }
        // Set before the launch so that a resume during the flow does not refresh purchases.
        billingFlowInProcess = true
        val result = billingClient.launchBillingFlow(activity, params.build())
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            billingFlowInProcess = false
            Log.e(TAG, "launchBillingFlow failed: ${result.responseCode} ${result.debugMessage}")
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Cleared for every result, including cancellations and errors.
        billingFlowInProcess = false
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            Log.d(TAG, "onPurchasesUpdated: ${billingResult.responseCode} ${billingResult.debugMessage}")
            return
        }
        defaultScope.launch {
            for ((id, purchase) in processPurchases(purchases)) {
                // The table is chosen by the subscription id list, and any other id goes to the
                // in-app table.
                val table = if (id in subscriptionProductIds) subscriptionTable else inAppTable
                table.getOrPut(id) { ProductEntry() }.purchase = purchase
            }
            // Sent after the tables are updated, and it lists every sku in the update, including
            // purchases that processPurchases dropped.
            billingFlowMessages.emit(purchases.flatMap { it.skus })
        }
    }
}
