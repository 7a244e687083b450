/*
 * Declares what a billing setup supplies: the key handed to the billing helper, the target store,
 * and the products.
 */
package com.bravador.billing.google2.api.configuration;

import com.bravador.billing.google2.api.model.Product;

import java.util.List;

public abstract class AbsBillingConfiguration {
    public abstract String getAppKey();

    public abstract Store getStore();

    public abstract List<Product> getProducts();

    public enum Store {
        GOOGLE, AMAZON, TEST_STUD
    }

}
