package com.bravador.billing;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ProductDescriptor is a class that will help you describe product during initialization
 */
public final class ProductDescriptor {
    /**
     * Identifies the id of the product
     */
    public final String productId;
    /**
     * Identifies the type of the product that you listen to
     *
     * @see ProductType
     */
    @ProductType
    public final int productType;
    /**
     * Set "true" if you want to skip verification for this product
     */
    public final boolean noVerify;

    public ProductDescriptor(String productId, @ProductType int productType, boolean noVerify) {
        this.productId = productId;
        this.productType = productType;
        this.noVerify = noVerify;
    }

    /**
     * Define the set of possible product types are supported by this library
     */
    @IntDef({
            // Types are 0 to 2 and are checked only at compile time.
            ProductType.INAPP_CONSUMABLE,
            ProductType.INAPP_NONCONSUMABLE,
            ProductType.SUBSCRIPTION
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProductType {
        /**
         * Represents in-app consumable product type
         */
        int INAPP_CONSUMABLE = 0;
        /**
         * Represents in-app non-consumable product type
         */
        int INAPP_NONCONSUMABLE = 1;
        /**
         * Represents subscription
         */
        int SUBSCRIPTION = 2;
    }
}
