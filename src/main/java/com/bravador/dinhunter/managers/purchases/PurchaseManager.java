/*
 * Connects the billing library to native game code for in-app purchases. initializePurchases
 * builds a GooglePlayBilling object on the UI thread, with this class as its observer. Game
 * requests such as purchase, restore and consume are also posted to the UI thread, while every
 * observer callback is forwarded to native code on the render thread. Purchased items whose
 * product details have not arrived yet wait in a queue until onProductDetailsReceived fills the
 * details map. Tokens seen once are remembered, so repeat updates are reported at once.
 */
package com.bravador.dinhunter.managers.purchases;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.bravador.billing.Billing;
import com.bravador.billing.BillingObserver;
import com.bravador.billing.ProductDetailsInfo;
import com.bravador.billing.PurchaseInfo;
import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.EditionConstants;
import com.bravador.dinhunter.R;
import com.bravador.dinhunter.managers.CrashlyticsManager;
import com.bravador.dinhunter.managers.ManagerBase;
import com.bravador.dinhunter.managers.Managers;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public final class PurchaseManager
        extends ManagerBase
        implements BillingObserver, EditionConstants, Constants
{
    private final static String TAG = "PurchaseManager";
    /**
     * Holds the product of the purchase flow most recently started by purchaseProduct.
     * onPurchaseCanceled and onPurchaseFailed take it and reset it to null, so each flow reports a
     * cancel or failure to native code at most once. A second purchaseProduct call made before the
     * callback replaces it.
     */
    private static String lastRequestedProductId = null;

    /**
     * Purchased updates whose product details are not yet in productsDetails, kept in arrival
     * order; processPendingValidationQueue drains it.
     */
    private final Queue<PurchaseInfo> purchasesPendingForValidation = new ArrayDeque<>(16);
    /**
     * Tokens that have already passed through performPurchaseValidation; a later update carrying
     * one of these tokens is reported without waiting for details.
     */
    private final Set<String> validatedPurchaseTokens = new HashSet<>(32);

    private Billing mBilling;
    /**
     * Details keyed by product id. The map is created in initializePurchases and filled by
     * onProductDetailsReceived, and stays null until initializePurchases runs with a non-empty
     * list.
     */
    private Map<String, ProductDetailsInfo> productsDetails;

    public PurchaseManager(Managers managers) { super(managers); }

    @Override
    public synchronized void mainActivityOnDestroy()
    {
        if (this.mBilling != null) // Care for multiple calls to OnDestroy()
        {
            this.mBilling.destroy();
            this.mBilling = null; // Signal we destroyed the Billing object.
        }
    }

    @Override
    public synchronized void mainActivityOnActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (this.mBilling != null)
            this.mBilling.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void mainActivityOnResume()
    {
        if (this.mBilling != null)
        {
            // Re-queries purchases on every resume, but only once billing exists and reports
            // itself supported.
            if (this.mBilling.isBillingSupported())
                this.mBilling.queryPurchasesRequest();
        }
    }

    synchronized public void initializePurchases(final ProductDescriptor[] productDescriptors)
    {
        // Only the first setup counts and later calls return at once; an empty list logs an error
        // and leaves productsDetails null.
        if (mBilling != null)
            return;

        if (productDescriptors.length == 0)
        {
            Log.e(TAG, "initializePurchases: products list is empty!");
            return;
        }

        // Created here, before the UI runnable, so the map already exists when billing callbacks
        // start storing details.
        productsDetails = new HashMap<>(productDescriptors.length);

        mManagers.runOnUiThread(() -> {
            // Checked again on the UI thread. Two calls made before the first runnable runs both
            // pass the outer check, and this second check stops a second Billing object from being
            // built.
            if (mBilling != null)
                return;

            com.bravador.billing.ProductDescriptor[] billingDescs = new com.bravador.billing.ProductDescriptor[productDescriptors.length];

            for (int i = 0; i < productDescriptors.length; i++)
            {
                ProductDescriptor desc = productDescriptors[i];
                // Converts each descriptor field by field into the billing library's type, keeping
                // the array order.
                billingDescs[i] = new com.bravador.billing.ProductDescriptor(desc.productId, desc.productType, desc.noVerify);
            }

            // Any failure here, such as the class not being found or its constructor throwing, is
            // only logged. mBilling then stays null, so later purchases report not supported and
            // fail.
            try
            {
                // Get the concrete subclass of Billing via reflection.
                Class<? extends Billing> billingType =
                        Class.forName("com.bravador.billing.googleplay.google.GooglePlayBilling").asSubclass(Billing.class);

                // Get the class Constructor via reflection: new Billing(Activity, String, ProductDescriptor[], BillingObserver);
                Constructor<? extends Billing> billingCtor =
                        billingType.getConstructor(Activity.class, String.class, Array.newInstance(com.bravador.billing.ProductDescriptor.class, 0).getClass(), BillingObserver.class);

                // Create the concrete Billing object from Billing(Activity, String, ProductDescriptor[], BillingObserver) constructor.
                mBilling = billingCtor.newInstance(
                        mManagers.getMainActivity(),
                        "YOUR_GOOGLE_PLAY_LICENSE_KEY",
                        billingDescs,
                        this);
            }
            catch (Exception e)
            {
                Log.e(TAG, String.format("initializePurchases: got exception: %s!", e));
            }
        });
    }

    synchronized public void setAccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId)
    {
        Log.d(TAG, String.format("setAccountIdentifiers: obfuscatedAccountId: '%s', obfuscatedProfileId: '%s'", obfuscatedAccountId, obfuscatedProfileId));

        mManagers.runOnUiThread(() -> {
            if (mBilling != null)
                mBilling.setAccountIdentifiers(obfuscatedAccountId, obfuscatedProfileId);
        });
    }

    synchronized public void purchaseProduct(final String productId)
    {
        Log.d(TAG, String.format("purchaseProduct: productId: '%s'", productId));

        mManagers.runOnUiThread(() -> {
            if (mBilling != null && mBilling.isBillingSupported())
            {
                // Recorded before the request so that a cancel or failure callback can name the
                // product.
                lastRequestedProductId = productId;
                mBilling.purchaseItemRequest(productId);
            }
            else
            {
                // Without working billing, the user sees a toast and native code still receives a
                // failure for the product, with error code 0, on the render thread.
                reportPurchasesAreNotSupported();
                mManagers.queueOnRenderThread(() ->
                {
                    final int BILLING_RESPONSE_RESULT_ERROR = 0;
                    nativeOnPurchaseFailed(productId, BILLING_RESPONSE_RESULT_ERROR);
                });
            }
        });
    }

    synchronized public void restorePurchases()
    {
        Log.d(TAG, "restorePurchases");

        mManagers.runOnUiThread(() -> {
            // Does nothing when billing is missing or unsupported, unlike purchaseProduct and
            // consumeOrAcknowledgePurchaseRequest, which show a toast.
            if (mBilling != null && mBilling.isBillingSupported())
                mBilling.queryPurchasesRequest();
        });
    }

    synchronized public void consumeOrAcknowledgePurchaseRequest(final String productId, final String purchaseToken)
    {
        Log.d(TAG, String.format("consumeOrAcknowledgePurchaseRequest: productId: '%s', purchaseToken: '%s'", productId, purchaseToken));

        mManagers.runOnUiThread(() -> {
            if (mBilling != null && mBilling.isBillingSupported())
                mBilling.consumeOrAcknowledgePurchaseRequest(productId, purchaseToken);
            else
                reportPurchasesAreNotSupported();
        });
    }

    //region BillingObserver interface

    @Override
    synchronized public void onProductPurchaseUpdated(final PurchaseInfo purchaseInfo)
    {
        Log.d(TAG, String.format(
                "-> onProductPurchaseUpdated: products: '%s', orderId: '%s', purchaseToken: '%s'",
                purchaseInfo.products, purchaseInfo.orderId, purchaseInfo.purchaseToken));

        mManagers.queueOnRenderThread(() -> {
            // Runs on the render thread while details arrive on the billing thread, so the queue,
            // the tokens and the details are touched under this object's lock.
            synchronized (PurchaseManager.this)
            {
                // Remove an earlier queued purchase with the same purchaseToken; the new update
                // replaces it.
                for (PurchaseInfo purchaseInfoFromQueue : purchasesPendingForValidation)
                {
                    // Example: token T is queued while its details are missing, and the same T
                    // arrives again. The old entry is removed and the new one goes through the
                    // checks below, so T is queued at most once. The loop breaks right after the
                    // removal, so iteration never continues over the changed queue.
                    if (purchaseInfoFromQueue.purchaseToken.equals(purchaseInfo.purchaseToken))
                    {
                        Log.i(TAG, String.format(
                                "-> onProductPurchaseUpdated: Purchase is already pending verification! products: '%s', orderId: '%s', purchaseToken: '%s'",
                                purchaseInfo.products, purchaseInfo.orderId, purchaseInfo.purchaseToken));

                        purchasesPendingForValidation.remove(purchaseInfoFromQueue);
                        break;
                    }
                }

                // Only the first product of the purchase is used to look up details.
                String globalProductId = purchaseInfo.products.get(0);

                // Already validated or pending (state 2): report as is.
                if (validatedPurchaseTokens.contains(purchaseInfo.purchaseToken)
                   || purchaseInfo.purchaseState == 2)
                {
                    reportPurchaseToNativeOnProductPurchaseUpdated(purchaseInfo);
                }
                else if (purchaseInfo.purchaseState == 1) // Purchased
                {
                    // A purchased update is reported now if details for its product are known;
                    // otherwise it waits in the queue. Updates with a new token in any state other
                    // than 1 or 2 are neither reported nor queued.
                    ProductDetailsInfo productDetailsInfo = null;

                    if (productsDetails != null)
                        productDetailsInfo = productsDetails.get(globalProductId);

                    if (productDetailsInfo != null)
                        performPurchaseValidation(purchaseInfo, productDetailsInfo);
                    else
                        purchasesPendingForValidation.add(purchaseInfo);
                }
            }
        });
    }

    @Override
    synchronized public void onProductConsumeOrAcknowledgeFinished(
            final String productId,
            final String purchaseToken,
            final boolean isSuccess)
    {
        Log.d(TAG, String.format("-> onProductConsumeOrAcknowledgeFinished: productId: '%s', purchaseToken: '%s', success: %b", productId, purchaseToken, isSuccess));

        // Forwarded unchanged to native code on the render thread.
        mManagers.queueOnRenderThread(() -> nativeOnProductConsumeOrAcknowledgeFinished(productId, purchaseToken, isSuccess));
    }

    @Override
    synchronized public void onPurchaseCanceled()
    {
        Log.d(TAG, "-> onPurchaseCanceled");

        // A cancel with no recorded product, such as a second callback for the same flow, is
        // logged and dropped.
        if (lastRequestedProductId != null)
        {
            String productId = lastRequestedProductId;
            lastRequestedProductId = null;

            mManagers.queueOnRenderThread(() -> nativeOnPurchaseCanceled(productId));
        }
        else
            Log.e(TAG, "-> onPurchaseCanceled: received with null 'lastRequestedProductId', ignoring cancel callback");
    }

    @Override
    synchronized public void onPurchaseFailed(int errorCode)
    {
        Log.d(TAG, String.format("-> onPurchaseFailed: errorCode: %d", errorCode));

        // Handled like onPurchaseCanceled, with errorCode passed through to native code.
        if (lastRequestedProductId != null)
        {
            String productId = lastRequestedProductId;
            lastRequestedProductId = null;

            mManagers.queueOnRenderThread(() -> nativeOnPurchaseFailed(productId, errorCode));
        }
        else
        {
            Log.e(TAG, "-> onPurchaseFailed: received with null 'lastRequestedProductId', ignoring failure callback");
        }
    }

    @Override
    synchronized public void onProductDetailsReceived(final List<ProductDetailsInfo> productsList)
    {
        Log.d(TAG, String.format("-> onProductDetailsReceived: size: %d", productsList.size()));

        for (ProductDetailsInfo productDetailsInfo : productsList)
        {
            Log.d(TAG, String.format(
                    "-> onProductDetailsReceived: productId: '%s', name: '%s', description: '%s', title: '%s'",
                    productDetailsInfo.productId, productDetailsInfo.name, productDetailsInfo.description, productDetailsInfo.title));

            // Stored right away on the calling thread under the lock, so purchase updates handled
            // before the render runnable below already see these details.
            productsDetails.put(productDetailsInfo.productId, productDetailsInfo);
        }

        mManagers.queueOnRenderThread(() ->
        {
            for (ProductDetailsInfo productDetailsInfo : productsList)
            {
                final String formattedPrice;
                final long priceAmountMicros;
                final String priceCurrencyCode;

                ProductDetailsInfo.OneTimePurchaseOfferDetailsInfo oneTimePurchaseOfferDetailsInfo =
                        productDetailsInfo.oneTimePurchaseOfferDetails;

                // Products without one-time offer details stay in productsDetails, so their
                // purchases can still be processed, but native code receives no details for them.
                if (oneTimePurchaseOfferDetailsInfo != null)
                {
                    formattedPrice = oneTimePurchaseOfferDetailsInfo.formattedPrice;
                    priceAmountMicros = oneTimePurchaseOfferDetailsInfo.priceAmountMicros;
                    priceCurrencyCode = oneTimePurchaseOfferDetailsInfo.priceCurrencyCode;
                }
                else
                {
                    // No one-time offer details: not reported.
                    continue;
                }

                nativeOnProductDetailsReceived(
                        productDetailsInfo.productId,
                        productDetailsInfo.name,
                        productDetailsInfo.description,
                        productDetailsInfo.title,
                        formattedPrice,
                        priceAmountMicros,
                        priceCurrencyCode);
            }

            // Runs after the details are reported, so native code learns about a product before
            // any of its queued purchases. Example: the queue holds A (details known), B (unknown)
            // and C (known). A is reported, the loop stops at B, and C waits until B's details
            // arrive.
            processPendingValidationQueue();
        });
    }

    @Override
    synchronized public void onExecutionException(Throwable t)
    {
        // Exceptions raised inside the billing library are only logged to Crashlytics; no native
        // callback follows.
        CrashlyticsManager.logException(t);
    }

    //endregion BillingObserver interface

    //region Implementation details

    private synchronized void performPurchaseValidation(PurchaseInfo purchaseInfo, ProductDetailsInfo productDetailsInfo)
    {
        Log.d(TAG, String.format("performPurchaseValidation: Calling for products: '%s', purchaseToken: '%s'.", purchaseInfo.products, purchaseInfo.purchaseToken));

        // Both branches report the purchase. The first time, the token is also added to
        // validatedPurchaseTokens, which lets onProductPurchaseUpdated skip the details lookup for
        // later updates with that token.
        if (validatedPurchaseTokens.contains(purchaseInfo.purchaseToken)) // Already validated!
        {
            reportPurchaseToNativeOnProductPurchaseUpdated(purchaseInfo);
        }
        else
        {
            validatedPurchaseTokens.add(purchaseInfo.purchaseToken);
            reportPurchaseToNativeOnProductPurchaseUpdated(purchaseInfo);
        }
    }

    private synchronized void processPendingValidationQueue()
    {
        while (!purchasesPendingForValidation.isEmpty())
        {
            // Peeks rather than polls, so a head purchase without details stays first and the
            // queue order is kept.
            PurchaseInfo purchaseInfo = purchasesPendingForValidation.peek();

            if (purchaseInfo != null)
            {
                String globalProductId = purchaseInfo.products.get(0);

                ProductDetailsInfo productDetailsInfo = null;

                if (productsDetails != null)
                    productDetailsInfo = productsDetails.get(globalProductId);

                if (productDetailsInfo != null)
                {
                    purchasesPendingForValidation.remove();
                    performPurchaseValidation(purchaseInfo, productDetailsInfo);
                }
                else
                {
                    // Details for the head purchase not known yet; retry on the next details update.
                    break;
                }
            }
        }
    }

    /**
     * Shows a Toast, so it is only called from runnables posted with runOnUiThread.
     */
    private void reportPurchasesAreNotSupported()
    {
        final String notSupportedMsg = "In-app purchases are not supported";

        Log.e(TAG, notSupportedMsg);
        final String purchasesNotSupported = mManagers.getMainActivity().getString(R.string.purchasesNotSupported);
        Toast.makeText(mManagers.getMainActivity(), purchasesNotSupported, Toast.LENGTH_LONG).show();
    }

    private void reportPurchaseToNativeOnProductPurchaseUpdated(final PurchaseInfo purchaseInfo)
    {
        // Only the first product of the purchase is reported.
        nativeOnProductPurchaseUpdated(
                purchaseInfo.products.get(0), // productId
                purchaseInfo.quantity,
                purchaseInfo.purchaseState,
                purchaseInfo.orderId,
                purchaseInfo.purchaseToken,
                purchaseInfo.originalJson,
                purchaseInfo.signature,
                purchaseInfo.purchaseTime,
                purchaseInfo.obfuscatedAccountId,
                purchaseInfo.obfuscatedProfileId,
                purchaseInfo.isAcknowledged);
    }

    //endregion Implementation details

    //region Native callbacks
    private static native void nativeOnProductDetailsReceived(
            String productId,
            String productName,
            String productDesc,
            String productTitle,
            String formattedPrice,
            long priceAmountMicros,
            String priceCurrencyCode);

    /**
     * These native methods are called only from runnables queued with queueOnRenderThread, so
     * native code always receives billing events on the render thread.
     */
    private static native void nativeOnProductPurchaseUpdated(
            String productId,
            int quantity,
            int purchaseState,
            String orderId,
            String purchaseToken,
            String originalJson,
            String signature,
            long purchaseTime,
            String obfuscatedAccountId,
            String obfuscatedProfileId,
            boolean isAcknowledged);

    private static native void nativeOnProductConsumeOrAcknowledgeFinished(
            String productId,
            String purchaseToken,
            boolean isSuccess);

    /**
     * Cancel and failure carry only the product recorded in lastRequestedProductId.
     */
    private static native void nativeOnPurchaseCanceled(String productId);
    private static native void nativeOnPurchaseFailed(String productId, int errorCode);

    //endregion Native callbacks
}
