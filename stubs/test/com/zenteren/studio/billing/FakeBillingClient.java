/*
 * Stand-in for Google Play's billing service, which can't be had here; handed to the app by
 * ShadowBillingClientBuilder. It answers from its own state, at once, on the calling thread. Its
 * catalog and purchases hold only what a test's or the start's own call puts there: with none it
 * answers unpaid. A launched purchase flow is recorded and ends without a payment (USER_CANCELED).
 */
package com.zenteren.studio.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FakeBillingClient extends BillingClient {
    private final PurchasesUpdatedListener listener;
    private final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    private final List<Purchase> purchases = new ArrayList<>();
    /** Product ids of the purchase flows launched, in order. */
    public final List<String> launchedFlows = Collections.synchronizedList(new ArrayList<>());
    /** Tokens consumed, in order. */
    public final List<String> consumedTokens = Collections.synchronizedList(new ArrayList<>());
    public volatile int purchaseQueries;

    public FakeBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /** Puts a product into the store's catalog. */
    public synchronized void addProduct(String id, String type, String title, String price, String description)
            throws JSONException {
        JSONObject json = new JSONObject().put("productId", id).put("type", type).put("title", title)
                .put("price", price).put("description", description)
                .put("price_amount_micros", 0).put("price_currency_code", "EUR");
        catalog.put(id, new SkuDetails(json.toString()));
    }

    /** Gives the user a purchase of the product, with the signature that the store sent. */
    public synchronized Purchase addPurchase(String id, String token, long purchaseTime, String signature)
            throws JSONException {
        JSONObject json = new JSONObject().put("productId", id).put("purchaseToken", token)
                .put("purchaseState", 0).put("purchaseTime", purchaseTime).put("acknowledged", false)
                .put("orderId", "order-" + token).put("packageName", "com.zenteren.studio");
        Purchase purchase = new Purchase(json.toString(), signature);
        purchases.add(purchase);
        return purchase;
    }

    public synchronized List<Purchase> getPurchases() {
        return new ArrayList<>(purchases);
    }

    private String typeOf(Purchase purchase) {
        SkuDetails details = catalog.get(purchase.getSkus().get(0));
        return details == null ? SkuType.INAPP : details.getType();
    }

    /**
     * Always connected and ready, even before startConnection and after endConnection, which does
     * nothing here; the library's client is ready only while its connection to the store is up.
     */
    @Override
    public int getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    @Override
    public void endConnection() {
    }

    /**
     * Answers OK for every feature name, where the library answers for the given feature and can
     * report it unsupported.
     */
    @Override
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (SkuDetails details : params.zzj()) {
            launchedFlows.add(details.getSku());
        }
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        return result(BillingResponseCode.OK);
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchasesOf(skuType));
    }

    private synchronized List<Purchase> purchasesOf(String skuType) {
        purchaseQueries++;
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (typeOf(purchase).equals(skuType)) found.add(purchase);
        }
        return found;
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchasesOf(skuType));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>());
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (this) {
            for (String id : params.getSkusList()) {
                SkuDetails details = catalog.get(id);
                if (details != null && details.getType().equals(params.getSkuType())) found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (this) {
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                if (!purchase.getPurchaseToken().equals(params.getPurchaseToken())) continue;
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                    purchases.set(i, new Purchase(json.toString(), purchase.getSignature()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                code = BillingResponseCode.OK;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(result(code));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean removed;
        synchronized (this) {
            removed = purchases.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        }
        if (removed) consumedTokens.add(params.getPurchaseToken());
        responseListener.onConsumeResponse(
                result(removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.getPurchaseToken());
    }

    /**
     * Reports OK at once without showing the user anything, where the library opens a confirmation
     * screen.
     */
    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
            PriceChangeConfirmationListener confirmationListener) {
        confirmationListener.onPriceChangeConfirmationResult(result(BillingResponseCode.OK));
    }
}
