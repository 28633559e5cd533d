/*
 * Holds a store product's display data and serializes it to a hand-built JSON string in toString.
 * Equality and hash code depend only on storeId, so two instances with different titles or prices
 * still compare equal. For a purchased item whose id contains "sub_", toString also computes
 * end_date and writes it back into endDate, so calling it changes the object's state.
 */
package com.zenteren.studio;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ProductInfo {
    private final String storeId;
    private String title;
    private String price;
    private String inCollection;
    private Long startDate;
    private Long endDate;
    private String productKind;

    public final void setInCollection(String newInCollection){
        this.inCollection = newInCollection;
    }

    public final void setPrice(String newPrice){
        this.price = newPrice;
    }

    public final void setStartDate(Long start) {
        this.startDate = start;
    }

    public final void setTitle(String newTitle){
        this.title =newTitle;
    }

    public ProductInfo(String storeId) {
        Intrinsics.checkNotNullParameter(storeId, "storeId");
        this.storeId = storeId;
        // Both dates start at 0, so toString emits start_date 0 until setStartDate replaces it,
        // and end_date 0 when no roll-forward happens.
        this.endDate = this.startDate = 0L;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ProductInfo) {
                ProductInfo otherInfo = (ProductInfo)other;
                if (Intrinsics.areEqual(this.storeId, otherInfo.storeId)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        return this.storeId != null ? this.storeId.hashCode() : 0;
    }

    @Override
    public String toString() {

        String result = "{\"storeId\":\""+this.storeId+"\"";
        if (this.title != null ) result+=",\"title\":\""+this.title+"\"";
        if (this.price != null) result+=",\"price\":\""+this.price+"\"";
        if (this.startDate != null) result+=",\"start_date\":"+this.startDate;
        if (this.inCollection != null) {
            Log.i("JSCommunication", "inCollection: "+this.inCollection);
            result += ",\"inCollection\":\"" + this.inCollection + "\"";
            SimpleDateFormat format = new SimpleDateFormat("dd/M/yyyy hh:mm:ss");
            if (inCollection.equals("PURCHASED") && storeId.contains("sub_")){
                Log.i("JSCommunication", "Entering the loop...");
                if (this.startDate != null) {
                    Log.i("JSCommunication", "Start date not null");
                    this.endDate = this.startDate;
                    // advance in 31-day steps until the end date is no longer in the past
                    while (this.endDate < Calendar.getInstance().getTimeInMillis()) {
                        this.endDate = this.endDate + 2678400000L;
                    }
                    Log.i("JSCommunication", "end date: " + format.format(endDate) + " (" + endDate + ")");
                }
            }
            // end_date is written whenever inCollection is set, even when the roll-forward branch
            // was skipped, carrying whatever endDate held before.
            result += ",\"end_date\":" + this.endDate;
        }
        if (this.productKind != null ) result+=",\"productKind\":\""+this.productKind+"\"";

        result +="}";

        return result;
    }

}
