/*
 * Checks billing rules that need no store. SignatureVerifier refuses empty data, an empty
 * signature, text that is not Base64 and a well-formed Base64 signature that does not match. A
 * purchased subscription's end_date lands on a 31-day step from its start, while an in-app
 * product's is 0. ProductInfo equality and hash go by the store id alone.
 */
package com.zenteren.studio.billing

import android.util.Base64
import com.zenteren.studio.ProductInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingRulesTest {

    @Test
    fun verifyPurchaseRefusesEmptyDataBadBase64AndAWrongSignature() {
        val data = "{\"productId\":\"coins_100\",\"purchaseToken\":\"t\"}"
        assertFalse(SignatureVerifier.verifyPurchase("", "c2ln"))
        assertFalse(SignatureVerifier.verifyPurchase(data, ""))
        assertFalse(SignatureVerifier.verifyPurchase(data, "not base64 !!"))
        assertFalse(SignatureVerifier.verifyPurchase(data, Base64.encodeToString(ByteArray(256) { 7 }, Base64.NO_WRAP)))
    }

    @Test
    fun purchasedSubscriptionEndsAtTheFirst31DayStepNotInThePast() {
        // Worked case: start is 40 days back. One step reaches 9 days ago, which is past, and two
        // steps reach 22 days ahead, so end_date is start + 2 * step.
        val step = 31L * 24 * 60 * 60 * 1000
        val start = System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000
        val subscription = ProductInfo("sub_gold")
        subscription.setInCollection("PURCHASED")
        subscription.setStartDate(start)
        assertEquals(start + 2 * step, JSONObject(subscription.toString()).getLong("end_date"))

        val inApp = ProductInfo("coins_100")
        inApp.setInCollection("PURCHASED")
        inApp.setStartDate(start)
        assertEquals(0L, JSONObject(inApp.toString()).getLong("end_date"))
    }

    @Test
    fun productInfosWithOneStoreIdAreEqual() {
        val a = ProductInfo("coins_100")
        a.setTitle("100 coins")
        val b = ProductInfo("coins_100")
        b.setPrice("0,99 €")
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
    }
}
