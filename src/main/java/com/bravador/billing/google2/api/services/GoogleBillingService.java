/*
 * Drives Google Play in-app billing through IabHelper and reports to one BillingServiceListener.
 * setup must run before connect, because connect reads the app key from the configuration; a
 * successful helper setup then queries inventory, and that callback flags owned products and posts
 * a RESTORE report. buyProduct launches the purchase flow, and the host must pass activity results
 * to handleResult; the purchase callback then maps failures to BillingException codes or posts a
 * BUY report. Both callbacks fill the same report, and disconnect disposes the helper and drops
 * the listener and activity.
 */
package com.bravador.billing.google2.api.services;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.google.IabHelper;
import com.android.vending.billing.google.IabResult;
import com.android.vending.billing.google.Inventory;
import com.android.vending.billing.google.Purchase;
import com.bravador.billing.google2.api.BillingService;
import com.bravador.billing.google2.api.BillingServiceListener;
import com.bravador.billing.google2.api.Helper;
import com.bravador.billing.google2.api.configuration.AbsBillingConfiguration;
import com.bravador.billing.google2.api.model.BillingException;
import com.bravador.billing.google2.api.model.BillingReport;
import com.bravador.billing.google2.api.model.Product;
import com.bravador.billing.google2.api.utils.Objects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class GoogleBillingService implements BillingService {
    /**
     * The request code given to launchPurchaseFlow; the matching activity result must reach
     * handleResult so the helper can finish the purchase.
     */
    static final int RC_REQUEST = 10001;
    /**
     * One report is reused for every result. Restores and purchases add to the same set and
     * nothing here removes entries, so after restoring one pack and buying the other, the BUY
     * report lists both.
     */
    final BillingReport report = new BillingReport(new HashSet<Product>());
    private AbsBillingConfiguration mConfiguration;
    private IabHelper mHelper;
    private BillingServiceListener mServiceListener;
    private Activity mActivity;

    static void log(String s) {
        Log.i(GoogleBillingService.class.getSimpleName(), s);
    }

    /**
     * Without a listener, for example after disconnect, the error is only logged and dropped;
     * postResult behaves the same way.
     */
    private void postError(BillingException e) {

        if (mServiceListener == null) {
            log(" billing listener is null!");
            return;
        }

        mServiceListener.onError(e);
    }

    private void postResult(BillingReport report) {

        if (mServiceListener == null) {
            log("billing listener is null!");
            return;
        }

        mServiceListener.onSuccess(report);
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            log("RESTORE Query inventory finished, result = " + result);

            // disconnect sets mHelper to null, so an inventory answer that arrives afterwards is
            // ignored.
            if (mHelper == null) {
                log(" mHelper NULL");
                return;
            }

            if (result.isFailure()) {
                log(" Failed to query inventory: " + result);
                postError(new BillingException(BillingException.INVENTORY_FAIL, " Failed to query inventory: " + result));
                return;
            }

            log("RESTORE Query inventory was successful.");

            List<Product> products = mConfiguration.getProducts();

            List<Product> boughtList = new ArrayList<>();

            // Only configured skus are checked; a sku owned in the inventory but missing from the
            // configuration is ignored. With both packs configured and only the second owned,
            // boughtList holds just the second.
            for (Product product : products) {
                Purchase purchase = inventory.getPurchase(product.getSku());

                boolean isBought = purchase != null && verifyDeveloperPayload(purchase);

                if (isBought) {
                    product.setBought(true);
                    boughtList.add(product);
                }
            }

            report.getProductSet().addAll(boughtList);
            report.setState(BillingReport.State.RESTORE);

            log("RESTORE report.setState = " + report);
            postResult(report);
            log("RESTORE postResult = " + report);
        }
    };

    private boolean verifyDeveloperPayload(Purchase purchase) {
        // The developer payload is not checked; every purchase is accepted.
        return true;
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            log(" ***Callback*** Purchase finished: " + result + ", code = " + result.getResponse() + ", purchase: " + purchase);

            if (mServiceListener == null) {
                log("Billing listener is null!");
                return;
            }

            // Hides the progress shown by buyProduct before any outcome check, so it is cleared on
            // every path that has a listener.
            mServiceListener.showProgress(false);

            // mHelper is null after disconnect; the outcome is then dropped without notifying the
            // listener.
            if (mHelper == null) {
                return;
            }

            if (result.isFailure()) {
                // Handle error: 7 is "item already owned", -1005 is "user cancelled"
                if (result.getResponse() == 7) {

                    postError(new BillingException(BillingException.ALREADY_OWNED, "  *** Purchase already owned  "));
                    return;
                }

                if (result.getResponse() == -1005) {
                    postError(new BillingException(BillingException.CANCEL, "  *** Purchase canceled  "));
                    return;
                }

                postError(new BillingException(BillingException.CAN_NOT_BUY, "*** Some problems with purchasing"));
                return;
            }

            if (purchase == null) {
                postError(new BillingException(BillingException.NULL_PURCHASE, "*** Null purchase, wtf?"));
                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                postError(new BillingException(BillingException.VERIFY_ERROR, " Incorrect developer payload"));
                return;
            }

            // If no configured product has this sku, the set is left unchanged, but a BUY report
            // is still posted.
            Product product = Helper.getProductForSku(mConfiguration.getProducts(), purchase.getSku());

            if (product != null) {
                product.setBought(true);
                report.getProductSet().add(product);
            }

            report.setState(BillingReport.State.BUY);
            postResult(report);
        }
    };

    @Override
    public void buyProduct(Product product) {
        if (mServiceListener == null) {
            log("--- Billing listener is null!");
            return;
        }

        // mHelper exists only after connect; until its setup finishes, the request is dropped with
        // just a log line and no error.
        if (!mHelper.isSetupDone()) {
            log("--- Setup is not done");
            return;
        }

        mServiceListener.showProgress(true);

        mHelper.launchPurchaseFlow(mActivity, product.getSku(), RC_REQUEST, mPurchaseFinishedListener, product.getPayload());
    }

    @Override
    public void connect(BillingServiceListener mServiceListener, Activity mActivity) {
        this.mServiceListener = mServiceListener;
        this.mActivity = mActivity;

        String base64EncodedPublicKey = mConfiguration.getAppKey();

        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

        mHelper.enableDebugLogging(true);

        // Setup runs asynchronously, so connect returns before either an error or the restore
        // report is posted.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                log("--- onIabSetupFinished -> " + result.toString());
                if (!result.isSuccess()) {

                    postError(new BillingException(BillingException.NOT_SUPPORTED, "Problem setting up in-app billing: " + result));
                    return;
                }

                if (mHelper == null) {
                    return;
                }

                // Restoring owned purchases starts right after setup succeeds, and
                // mGotInventoryListener handles the results.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    @Override
    public void disconnect(BillingServiceListener listener, Activity activity) {
        // Only the activity given to connect can disconnect; a call from any other activity
        // changes nothing.
        if (!Objects.equal(mActivity, activity)) {
            return;
        }

        log("*** before disconnect");

        // dispose is skipped only when setup never completed and the helper is already disposed;
        // the fields are cleared either way.
        if (mHelper.isSetupDone() || !mHelper.isDisposed()) {
            log("*** disconnect");
            mHelper.dispose();
        }
        mHelper = null;
        mActivity = null;
        mServiceListener = null;
    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // With no helper, before connect or after disconnect, this returns true without handing
        // the result to anything; otherwise the helper decides whether the result was its own.
        return mHelper == null || mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void flagEndAsync() {

        // Delegates to the helper, so connect must have run and disconnect must not have.
        mHelper.flagEndAsync();
    }

    /**
     * Must be called before connect, which reads the app key from this configuration; both
     * callbacks also read its product list.
     */
    public void setup(AbsBillingConfiguration configuration) {

        this.mConfiguration = configuration;
    }

}
