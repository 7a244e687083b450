/*
 * Stand-in for the Play Store behind the Play Billing Library (a billing service), see
 * BillingClient. It starts empty, so the app's purchases go unpaid; only a test's own calls give
 * it products, owned purchases or a paying flow.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStoreStandIn {
    private static final Map<String, ProductDetails> products = new HashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Map<String, Purchase> payments = new HashMap<>();

    private PlayStoreStandIn() {
    }

    /** Test only: the store offers this product. */
    public static synchronized void addProduct(ProductDetails productDetails) {
        products.put(productDetails.getProductId(), productDetails);
    }

    /** Test only: the user already owns this purchase. */
    public static synchronized void addPurchase(Purchase purchase) {
        owned.put(purchase.getPurchaseToken(), purchase);
    }

    /** Test only: the next flow for the purchase's product is paid and ends with this purchase. */
    public static synchronized void payNextFlowWith(Purchase purchase) {
        payments.put(purchase.getProducts().get(0), purchase);
    }

    /** Test only: back to an empty store. */
    public static synchronized void clear() {
        products.clear();
        owned.clear();
        payments.clear();
    }

    static synchronized ProductDetails product(String productId) {
        return products.get(productId);
    }

    static synchronized List<Purchase> purchases(String productType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            ProductDetails details = products.get(purchase.getProducts().get(0));
            if (details != null && details.getProductType().equals(productType)) {
                result.add(purchase);
            }
        }
        return result;
    }

    static synchronized Purchase pay(String productId) {
        Purchase purchase = payments.remove(productId);
        if (purchase != null) {
            owned.put(purchase.getPurchaseToken(), purchase);
        }
        return purchase;
    }

    static synchronized boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        Purchase purchase = owned.get(purchaseToken);
        if (purchase == null) {
            return false;
        }
        // This changes the very Purchase object that tests and the app already hold, whereas a
        // Play Billing Purchase never changes after it is created.
        purchase.acknowledged = true;
        return true;
    }
}
