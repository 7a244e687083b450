/*
 * A fixed Google configuration that returns the key and two products from BillingConstants, and
 * always reports the GOOGLE store.
 */
package com.bravador.billing.google2.api.configuration;

import com.bravador.billing.google2.api.model.Product;

import java.util.Arrays;
import java.util.List;

public class BillingConfiguration extends AbsBillingConfiguration {
    /**
     * This is one static list shared by every instance, so the bought flags the service sets on
     * these products show through every configuration.
     */
    private static final List<Product> productList = Arrays.asList(new Product(BillingConstants.PACK1_ID, BillingConstants.PACK1_NAME),
            new Product(BillingConstants.PACK2_ID, BillingConstants.PACK2_NAME));

    @Override
    public String getAppKey() {
        return BillingConstants.GOOGLE_BASE64;
    }

    @Override
    public List<Product> getProducts() {
        return productList;
    }

    @Override
    public Store getStore() {
        return Store.GOOGLE;
    }
}
