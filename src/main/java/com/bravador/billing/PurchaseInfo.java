package com.bravador.billing;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * PurchaseInfo class represents the pack of data that Google Play Billing Library provides to the user when a new purchase has been
 * received from the Google Play (either query purchase or listener)
 */
public final class PurchaseInfo {
    /**
     * The possible states of a purchase.
     *
     * @see PurchaseState#UNSPECIFIED_STATE
     * @see PurchaseState#PURCHASED
     * @see PurchaseState#PENDING
     */
    @IntDef({
            // Values 0 to 2 are checked only at compile time. PENDING is 2 here but 1 in
            // BillingObserver.ProductPurchasedResult.
            PurchaseState.UNSPECIFIED_STATE,
            PurchaseState.PURCHASED,
            PurchaseState.PENDING
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState {
        /**
         * Purchase state is not specified
         */
        int UNSPECIFIED_STATE = 0;
        /**
         * The user has completed the purchase and product can be accessed/consumed
         */
        int PURCHASED = 1;
        /**
         * Purchase is pending this can happen if user chooses forms of payment that require some time to process
         */
        int PENDING = 2;
    }

    /**
     * The list of product ids. If the product was bought from the client side, than the list will
     * contain only one productId
     */
    public final List<String> products;
    /**
     * The quantity of product that has been bought
     */
    public final int quantity;
    /**
     * The purchase state of the new purchase. See {@link PurchaseState}
     */
    public final int purchaseState;
    /**
     * The unique id of the purchase
     */
    public final String orderId;
    /**
     * A token that uniquely identifies a purchase for a given product and user pair.
     */
    public final String purchaseToken;
    /**
     * A String in JSON format that contains details about the purchase order.
     */
    public final String originalJson;
    /**
     * A String containing the signature of the purchase data that was signed with the private key of
     * the developer.
     */
    public final String signature;
    /**
     * The time the product was purchased, in milliseconds since the epoch (Jan 1, 1970)
     */
    public final long purchaseTime;
    /**
     * A developer-specified string that contains supplemental information about an order.
     */
    public final String developerPayload;
    /**
     * An obfuscated account id that is unique to the developer reachable by the account.
     */
    public final String obfuscatedAccountId;
    /**
     * An obfuscated profile id that is associated with the purchase.
     */
    public final String obfuscatedProfileId;
    /**
     * Indicates whether the purchase has been acknowledged. True if purchase has been acknowledged
     */
    public final boolean isAcknowledged;
    /**
     * Indicates whether the subscription renews automatically
     */
    public final boolean isAutoRenewing;

    /**
     * Only products is copied; every other value is stored as given, with no null or range checks.
     */
    public PurchaseInfo(List<String> products,
                        int quantity,
                        @PurchaseState int purchaseState,
                        String orderId,
                        String purchaseToken,
                        String originalJson,
                        String signature,
                        long purchaseTime,
                        String developerPayload,
                        String obfuscatedAccountId,
                        String obfuscatedProfileId,
                        boolean isAcknowledged,
                        boolean isAutoRenewing) {
        // The copy keeps later changes to the caller's list out of this object. A null products
        // list throws NullPointerException here.
        this.products = new ArrayList<>(products);
        this.quantity = quantity;
        this.purchaseState = purchaseState;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.originalJson = originalJson;
        this.signature = signature;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.isAcknowledged = isAcknowledged;
        this.isAutoRenewing = isAutoRenewing;
    }

    /**
     * Compares supplied purchase info with this one
     *
     * @param another purchase info that you want to compare
     * @return true, if this purchase is the same with supplied one
     */
    public boolean equals(PurchaseInfo another) {
        // This overloads rather than overrides Object.equals, so it is chosen only when the
        // argument's static type is PurchaseInfo. A null argument throws NullPointerException.
        HashSet<String> anotherProductsHashSet = new HashSet<>(another.products);
        return products.size() == another.products.size() &&
                anotherProductsHashSet.containsAll(products) &&
                isAcknowledged == another.isAcknowledged &&
                purchaseState == another.purchaseState &&
                purchaseToken.equals(another.purchaseToken) &&
                quantity == another.quantity &&
                purchaseTime == another.purchaseTime &&
                orderId.equals(another.orderId) &&
                originalJson.equals(another.originalJson) &&
                signature.equals(another.signature) &&
                developerPayload.equals(another.developerPayload) &&
                isAutoRenewing == another.isAutoRenewing &&
                ((obfuscatedAccountId == null ? another.obfuscatedAccountId == null : obfuscatedAccountId.equals(another.obfuscatedAccountId)) &&
                (obfuscatedProfileId == null ? another.obfuscatedProfileId == null : obfuscatedProfileId.equals(another.obfuscatedProfileId)));
    }

    @Override
    public String toString() {
        // Only originalJson is printed. String.concat throws NullPointerException if it is null.
        return "Purchase. Json: ".concat(originalJson);
    }
}
