/*
 * Reports the result of validating one product id: success, or a failure flagged permanent or not.
 */
package com.bravador.dinhunter.managers.purchases;

/**
 * Outcome of a PurchaseValidationService check for one product.
 */
public interface PurchaseValidationCallbacks
{
    void onSuccess(String sku);

    void onFailure(String sku, boolean isPermanentError);
}
