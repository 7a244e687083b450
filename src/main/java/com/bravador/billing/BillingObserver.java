package com.bravador.billing;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * BillingObserver is a basic interface that must be implemented by classes that uses Billing library.
 * Every observer will be notified if:
 * - product details received;
 * - product purchase updated
 * - product purchase cancellation;
 * - product purchase failed;
 * - product consume or acknowledge finished;
 * - execution error;
 */
public interface BillingObserver {
    /**
     * The set of possible codes that are indicating about failed purchase
     */
    @IntDef({
            // Lint checks these values only where a parameter carries @PurchaseFailureCode, as in
            // onPurchaseFailed. SOURCE retention means nothing stops other ints at runtime, so an
            // observer may still receive a code outside 0 to 7. A new constant must be listed here
            // too, or lint rejects it at annotated call sites.
            PurchaseFailureCode.ERROR,
            PurchaseFailureCode.BILLING_UNAVAILABLE,
            PurchaseFailureCode.ITEM_UNAVAILABLE,
            PurchaseFailureCode.ITEM_ALREADY_OWNED,
            PurchaseFailureCode.ITEM_NOT_OWNED,
            PurchaseFailureCode.PURCHASE_VALIDATION_FAILED,
            PurchaseFailureCode.PURCHASE_VALIDATION_NOT_COMPLETE,
            PurchaseFailureCode.NETWORK_ERROR
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface PurchaseFailureCode {
        /**
         * Send this value if you want to send to the observer general error
         */
        int ERROR = 0;
        /**
         * Send this value if the billing is not available on device at the moment
         */
        int BILLING_UNAVAILABLE = 1;
        /**
         * Send this value if the requested item is not available for purchase at the moment
         */
        int ITEM_UNAVAILABLE = 2;
        /**
         * Send this value if the user already owns this item
         */
        int ITEM_ALREADY_OWNED = 3;
        /**
         * Send this value if the user doesn't own the item that you attempting to consume or acknowledge
         */
        int ITEM_NOT_OWNED = 4;
        /**
         * Send this value if the purchase validation has been failed
         */
        int PURCHASE_VALIDATION_FAILED = 5;
        /**
         * Send this value if the purchase validation has been not completed
         */
        int PURCHASE_VALIDATION_NOT_COMPLETE = 6;
        /**
         * Send this value if there is some network error
         */
        int NETWORK_ERROR = 7;
    }

    /**
     * The set of possible codes that are indicating about product purchase result
     */
    @IntDef({
            // These values share the numbers 0 to 2 with PurchaseFailureCode and
            // PurchaseInfo.PurchaseState, so a bare int does not show which set it came from.
            // PENDING is 1 here but PurchaseState.PENDING is 2, so the two must never be passed
            // one for the other.
            ProductPurchasedResult.PURCHASE_GRANTED,
            ProductPurchasedResult.PENDING,
            ProductPurchasedResult.FAILED
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface ProductPurchasedResult {
        /**
         * Send it, when product was successfully purchased
         */
        int PURCHASE_GRANTED = 0;
        /**
         * Send it, when product purchase wasn't completed yet. For example, product purchase is
         * waiting for cash payment at convenience store.
         */
        int PENDING = 1;
        /**
         * Send it, when product purchase was failed. It can be used when, previously pending product is
         * failed or canceled now for example.
         */
        int FAILED = 2;
    }

    /**
     * Invoked when product details was requested and the info is received
     *
     * @param productDetailsInfo List<ProductDetailsInfo> that has been received.
     */
    void onProductDetailsReceived(List<ProductDetailsInfo> productDetailsInfo);

    /**
     * Invoked when a purchase update is received
     *
     * @param purchaseInfo that has been received
     */
    void onProductPurchaseUpdated(PurchaseInfo purchaseInfo);

    /**
     * Will be called if product purchase has been canceled
     */
    void onPurchaseCanceled();

    /**
     * Will be called if product purchase has been failed
     *
     * @param error that will indicate the error. See {@link PurchaseFailureCode}
     */
    void onPurchaseFailed(@PurchaseFailureCode int error);

    /**
     * Will be called if purchase consume or acknowledge was finished
     *
     * @param productId        the id of the product
     * @param purchaseToken    the purchase token
     * @param isConsumeOperation if true - consume operation, if false - acknowledge operation
     */
    void onProductConsumeOrAcknowledgeFinished(String productId, String purchaseToken, boolean isConsumeOperation);

    /**
     * Will be called if there was an execution exception
     *
     * @param e the execution exception
     */
    void onExecutionException(Throwable e);
}
