/*
 * Defines a base class for in-app billing backends that subclasses extend to support, purchase,
 * query and consume products and report to a BillingObserver. The constructor indexes the given
 * product descriptors by product id and reads the app's debuggable flag, which later decides
 * whether debugLog writes anything.
 */
package com.bravador.billing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.HashMap;

public abstract class Billing {
    private static final String TAG = Billing.class.getSimpleName();

    protected final boolean debugEnabled;
    /**
     * When two descriptors share a productId, the later one in the array replaces the earlier.
     */
    protected final HashMap<String, ProductDescriptor> productsDescriptors;
    protected BillingObserver observer;
    protected Context context;

    public Billing(final Context context, final ProductDescriptor[] productsDescriptors, final BillingObserver observer) {
        this.context = context;
        final ApplicationInfo appInfo = context.getApplicationInfo();
        // True only for debuggable builds, so release builds log nothing.
        debugEnabled = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        this.productsDescriptors = new HashMap<>(productsDescriptors.length);
        for (ProductDescriptor descriptor : productsDescriptors) {
            this.productsDescriptors.put(descriptor.productId, descriptor);
        }
        this.observer = observer;
    }

    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // By default nothing is handled, so false is returned.
        return false;
    }

    public void destroy() {
        // After destroy both are null, so subclasses must not use them afterwards.
        observer = null;
        context = null;
    }

    public abstract boolean isBillingSupported();

    public abstract void setAccountIdentifiers(final String userId, final String profileId);

    public abstract void purchaseItemRequest(final String itemId);

    public abstract void queryPurchasesRequest();

    public abstract void consumeOrAcknowledgePurchaseRequest(final String purchaseToken, final String payload);

    protected void debugLog(String message) {
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }
}
