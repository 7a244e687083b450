/*
 * Contract for checking one Google Play purchase from its token and signed data; the result comes
 * back through the given PurchaseValidationCallbacks, not as a return value.
 */
package com.bravador.dinhunter.managers.purchases;

public interface PurchaseValidationService
{
    void ValidateGooglePlayPurchase(
            final String packageName,
            final String productId,
            final long purchaseTime,
            final String purchaseToken,
            final String signedData,
            final PurchaseValidationCallbacks purchaseValidationCallbacks
    );
}
