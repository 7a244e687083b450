/*
 * Immutable value pairing a product identifier with one SkuType constant and a noVerify flag; the
 * constructor stores all three unchecked, so any int may reach skuType.
 */
package com.bravador.billing;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class SkuInfo {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        int INAPP_CONSUMABLE = 0;
        int INAPP_NONCONSUMABLE = 1;
        int SUBSCRIPTION = 2;
    }

    public final String sku;
    public final int skuType;
    public final boolean noVerify;

    public SkuInfo(String sku, int skuType, boolean noVerify) {
        this.sku = sku;
        this.skuType = skuType;
        this.noVerify = noVerify;
    }
}
