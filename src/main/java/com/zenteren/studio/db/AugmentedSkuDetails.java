/*
 * Immutable value holder for the details of one purchasable item, with value-based equality,
 * hashing and a readable string form. Only the item identifier is checked for null; every other
 * string may be null.
 */
package com.zenteren.studio.db;

import kotlin.jvm.internal.Intrinsics;

public final class AugmentedSkuDetails {

    /**
     * Stored and compared in equals and hashCode, but no getter exposes it.
     */
    private final boolean canPurchase;

    private final String description;

    private final String originalJson;

    private final String price;

    private final String sku;

    private final String title;

    private final String type;

    public AugmentedSkuDetails(boolean canPurchase, String sku, String type, String price, String title, String description, String originalJson) {
        // Throws if sku is null; the other arguments are stored as given, nulls included.
        Intrinsics.checkNotNullParameter(sku, "sku");
        this.canPurchase = canPurchase;
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.title = title;
        this.description = description;
        this.originalJson = originalJson;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getOriginalJson() {
        return this.originalJson;
    }

    public final String getPrice() {
        return this.price;
    }

    public final String getSku() {
        return this.sku;
    }

    public final String getTitle() {
        return this.title;
    }

    public boolean equals(Object object) {
        // The same reference returns true at once; otherwise all seven fields must match, and
        // Intrinsics.areEqual treats two nulls as equal.
        if (this != object) {
            if (!(object instanceof AugmentedSkuDetails)) {
                return false;
            }
            AugmentedSkuDetails augmentedSkuDetails = (AugmentedSkuDetails) object;
            if (!(this.canPurchase == augmentedSkuDetails.canPurchase && Intrinsics.areEqual(this.sku, augmentedSkuDetails.sku) && Intrinsics.areEqual(this.type, augmentedSkuDetails.type) && Intrinsics.areEqual(this.price, augmentedSkuDetails.price) && Intrinsics.areEqual(this.title, augmentedSkuDetails.title) && Intrinsics.areEqual(this.description, augmentedSkuDetails.description) && Intrinsics.areEqual(this.originalJson, augmentedSkuDetails.originalJson))) {
                return false;
            }
        }
        return true;
    }

    public final String getType() {
        return this.type;
    }

    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31, counting null as 0. For
        // example, with canPurchase true and every string null, the result is 1*31 = 31,
        // multiplied by 31 five more times to give 31^6 = 887503681. With long strings the int
        // arithmetic wraps on overflow.
        int result = (this.canPurchase ? 1 : 0) * 31;
        result = (result + (this.sku != null ? this.sku.hashCode() : 0)) * 31;
        result = (result + (this.type != null ? this.type.hashCode() : 0)) * 31;
        result = (result + (this.price != null ? this.price.hashCode() : 0)) * 31;
        result = (result + (this.title != null ? this.title.hashCode() : 0)) * 31;
        result = (result + (this.description != null ? this.description.hashCode() : 0)) * 31;
        return result + (this.originalJson != null ? this.originalJson.hashCode() : 0);
    }

    public String toString() {
        return "AugmentedSkuDetails(canPurchase=" + this.canPurchase + ", sku=" + this.sku + ", type=" + this.type + ", price=" + this.price + ", title=" + this.title + ", description=" + this.description + ", originalJson=" + this.originalJson + ")";
    }
}
