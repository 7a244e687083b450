/*
 * Stand-in for the Play Billing Library (a billing service), see BillingClient.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    private BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * A package-private shortcut that Play Billing does not offer; outside this package, results
     * are made through newBuilder.
     */
    static BillingResult of(int responseCode) {
        return new BillingResult(responseCode);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int responseCode;

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return new BillingResult(responseCode);
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode;
    }
}
