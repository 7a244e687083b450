/*
 * Holds one BillingConfiguration, created with this holder and returned by every call.
 */
package com.bravador.billing.google2.api.configuration;

public final class Configurations {
    private final BillingConfiguration billingConfiguration = new BillingConfiguration();

    public BillingConfiguration getBillingConfiguration() {
        return billingConfiguration;
    }
}
