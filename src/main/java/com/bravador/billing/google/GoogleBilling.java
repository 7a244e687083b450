/*
 * Connects an Activity to Google Play Billing and turns the client's asynchronous callbacks into
 * the notifications of the Billing base class. Every call to the store is wrapped as a Callable in
 * executionQueue, which processExecutionQueue runs front to back only while the client is
 * connected and ready, starting a reconnect otherwise; each callback ends by running the queue
 * again. After the first successful connection, product details and purchase history queries are
 * put at the front of the queue. Each purchase passes through handlePurchase, which checks its
 * signature, skips tokens already recorded and then acts on the SKU type: type 0 is consumed and
 * delivered from onConsumeResponse, type 1 is delivered directly, and a live type 2 purchase is
 * reported as failed. In debug mode, dialogs ask for confirmation before delivery and offer to
 * consume already owned non-consumables.
 */
package com.bravador.billing.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bravador.billing.Billing;
import com.bravador.billing.Security;
import com.bravador.billing.SkuInfo;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Implementation of Billing for the Google Play marketplace.
 */
public class GoogleBilling extends Billing implements PurchasesUpdatedListener, BillingClientStateListener,
        SkuDetailsResponseListener, PurchaseHistoryResponseListener, ConsumeResponseListener {

    private static final String TAG = GoogleBilling.class.getSimpleName();

    /**
     * Connection states, kept as plain int constants that exist only in source. The constructor
     * sets CONNECTION_PENDING, onBillingSetupFinished sets CONNECTED or PERMANENT_FAILURE, and
     * every -1 response sets DISCONNECTED before reconnecting.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTION_PENDING = 1;
        int PERMANENT_FAILURE = 2;
        int CONNECTED = 3;
    }

    private final Activity mainActivity; // used for launching purchase flow
    /**
     * Key handed to Security.verifyPurchase to check the signature of every purchase before it is
     * processed.
     */
    private final String publicKey;

    /**
     * Billing service client
     */
    private BillingClient mBillingClient;

    /**
     * Read by processExecutionQueue to decide whether to run requests, wait for a pending setup,
     * reconnect or give up.
     */
    @ConnectionState
    private int connectionState;

    /**
     * SKU information received from a store
     */
    private HashMap<String, SkuDetails> skuDetailsMap = null;

    /**
     * Queue of requests to the billing service. Requests are executed while the client is connected; a request
     * that returns false stays in the queue and is retried after reconnecting.
     */
    private final ArrayList<Callable<Boolean>> executionQueue = new ArrayList<>(16);

    /**
     * Pending consume requests, keyed by purchase token.
     */
    private HashMap<String, PendingConsumeRequest> pendingConsumePurchases = new HashMap<>(16);

    /**
     * Set when a debug purchase of an owned non-consumable falls back to a history query;
     * onPurchaseHistoryResponse skips that SKU so it isn't restored while the consume dialog is
     * pending. queryPurchaseHistory resets it to null.
     */
    private String debugNoRestoreSku; // indicates which item shouldn't be restored in a debug purchase history check

    /**
     * Re-entrancy guard: requests and callbacks that call processExecutionQueue while its loop is
     * running return at once, so a request queued from inside another request is only added to the
     * list.
     */
    private boolean processingQueue;

    /**
     * Loaded Purchases
     */
    private List<Purchase> mPurchases;

    /**
     * The connection starts immediately; results arrive through the listener methods below, and
     * the state stays CONNECTION_PENDING until onBillingSetupFinished runs.
     */
    public GoogleBilling(Activity activity, String publicKey, Map<String, SkuInfo> skuInfoList) {
        super(activity, skuInfoList);
        mainActivity = activity;
        this.publicKey = publicKey;

        // Registering this object as the listener routes the results of launchBillingFlow to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(context).setListener(this)
                .build();
        mBillingClient.startConnection(this);
        connectionState = ConnectionState.CONNECTION_PENDING;
    }

    /**
     * Method is called by the application to verify if this billing instance is not in permanent failure and can be used
     */
    @Override
    public boolean isBillingSupported() {
        // Only PERMANENT_FAILURE counts as unsupported; a pending or lost connection still returns
        // true, because queued requests wait for a reconnect.
        return connectionState != ConnectionState.PERMANENT_FAILURE;
    }

    /**
     * Method is used by application to purchase the item.
     *
     * @param sku Product SKU
     */
    @Override
    public void purchaseItem(final String sku) {
        debugLog(String.format(Locale.ROOT, "purchaseItem: sku: '%s'. Current connection state: %d.", sku, connectionState));

        // An SKU that isn't registered fails with reason 2 without contacting the store.
        final SkuInfo skuInfo = skuInfoList.get(sku);
        if (skuInfo == null) {
            Log.e(TAG, String.format("purchaseItem: Unknown sku: '%s'!", sku));
            notifyPurchaseFailed(2);
            return;
        }

        // Reason 1 is reported when there is no usable client at all; otherwise the purchase is
        // queued.
        if (connectionState == ConnectionState.PERMANENT_FAILURE || mBillingClient == null) {
            Log.w(TAG, "purchaseItem: No billing client or it's in PERMANENT_FAILURE state!");
            notifyPurchaseFailed(1);
        } else {
            // Run main processing in request to make sure it's retried if connection to client is not established
            final BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSku(sku)
                    .setType(skuInfo.skuType == 2 ? "subs" : "inapp").build();
            // The params are built once outside the request: SKU type 2 is launched as "subs" and
            // every other type as "inapp".
            queueServiceRequest(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    debugLog(String.format(Locale.ROOT, "executePurchase: sku: '%s', sku type: %s.", flowParams.getSku(), flowParams.getSkuType()));

                    // This only opens the store's purchase UI; the outcome of the purchase itself
                    // arrives later in onPurchasesUpdated.
                    int responseCode = mBillingClient.launchBillingFlow(mainActivity, flowParams);

                    debugLog(String.format(Locale.ROOT, "executePurchase: response code: %d.", responseCode));

                    int failureReason = 0;
                    switch (responseCode) {
                        case 0:
                         break;

                        // Returning false leaves this request at the head of the queue, so the
                        // purchase is launched again once the reconnect started here completes.
                        case -1:
                            connectionState = ConnectionState.DISCONNECTED;
                            mBillingClient.startConnection(GoogleBilling.this);
                            return false;
                        // Responses that end the attempt map to notifications here; in each of
                        // these cases the request still returns true, so it is removed from the
                        // queue.
                        case 1:
                            notifyPurchaseCanceled();
                            break;
                        case 2:
                        case 3:
                         failureReason = 1;
                         notifyPurchaseFailed(failureReason);
                         break;
                        case 4:
                         failureReason = 2;
                         notifyPurchaseFailed(failureReason);
                         break;
                        case 7:
                         // Item is already owned: in debug mode offer to consume a non-consumable item so it can be bought again
                         if (skuInfo.skuType == 1 && debugEnabled) {
                             // A null mPurchases means purchase history hasn't been loaded yet, so
                             // the owned purchase can't be looked up here.
                             if (mPurchases != null) {
                                 for (Purchase purchase : mPurchases) {
                                     if (purchase.getSku().equals(sku)) {
                                         debugTryConsumeNonconsumable(purchase);
                                         break;
                                     }
                                 }
                             } else {
                                 // attempt to query purchase history and try to find this item being bought in restore mode
                                 queryPurchaseHistory();
                                 // Assigned after queryPurchaseHistory because that method clears
                                 // the field; the reverse order would lose the SKU.
                                 debugNoRestoreSku = sku;
                             }
                         }
                         // Failure reason 3 is reported whether or not the debug consume path ran.
                         failureReason = 3;
                         notifyPurchaseFailed(failureReason);
                         break;
                        // Unlisted codes keep failureReason at 0, so they report the generic
                        // failure.
                        default:
                         notifyPurchaseFailed(failureReason);
                    }
                    // True lets processExecutionQueue remove this request.
                    return true;
                }
            }, false);
        }
    }

    /**
     * Method is used by application to restore previous purchases. Purchases are restored by the queued
     * purchase history requests, so this only resumes processing of the request queue.
     */
    @Override
    public void restorePurchases() {
        // No new query is made here; this only resumes queued work, such as history requests
        // waiting for a connection.
        processExecutionQueue();
    }

    /**
     * Method is used to notify billing object that it's no longer needed, so it can disconnect from the store.
     */
    @Override
    public void destroy() {
        // endConnection is called only on a ready client. Setting the field to null makes every
        // later callback return early and stops queue processing.
        if (mBillingClient != null) {
            debugLog("destroy: Disconnecting and resetting Billing Client.");
            if (mBillingClient.isReady())
                mBillingClient.endConnection();
            mBillingClient = null;
        }
        super.destroy();
    }

    /**
     * Callback to receive the Billing connection result. On success retrieves data about items and purchase history if needed.
     *
     * @param billingResponse indicating response code from Google
     */
    @Override
    public void onBillingSetupFinished(int billingResponse) {
        debugLog(String.format(Locale.ROOT, "onBillingSetupFinished: Response code: %d.", billingResponse));

        // Callbacks may still arrive after destroy; with no client left there is nothing to
        // update.
        if (mBillingClient == null) {
            Log.w(TAG, "onBillingSetupFinished: Billing client destroyed. Ignoring callback!");
            return;
        }

        if (billingResponse == 0) {
            connectionState = ConnectionState.CONNECTED;

            // A null map or list means the data has never been loaded, so reconnects after the
            // first success don't query again.
            if (skuDetailsMap == null)
                requestProductsInfo();

            if (mPurchases == null)
                queryPurchaseHistory();
        } else if (billingResponse == 3
                || billingResponse == 2
                || billingResponse == 5
                || billingResponse == 6) {
            connectionState = ConnectionState.PERMANENT_FAILURE;
        }

        // Runs the queue in every outcome, including the info and history requests just put at its
        // front.
        processExecutionQueue();
    }

    /**
     * After a disconnect, a reconnect starts here only when work is queued; otherwise
     * processExecutionQueue reconnects when the next request arrives.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.i(TAG, "onBillingServiceDisconnected");

        if (mBillingClient == null) {
            Log.w(TAG, "onBillingServiceDisconnected: Billing client destroyed. Ignoring callback!");
            return;
        }

        // PERMANENT_FAILURE is kept so that a disconnect can't reset it.
        if (connectionState != ConnectionState.PERMANENT_FAILURE) {
            connectionState = ConnectionState.DISCONNECTED;

            if (!executionQueue.isEmpty()) {
                Log.i(TAG, "onBillingServiceDisconnected: Trying to reconnect to Billing service to make queued request(s)!");
                mBillingClient.startConnection(this);
            }
        }
    }

    /**
     * Listener to purchase updates, forwards the results up to the application.
     * {@inheritDoc}
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        debugLog(String.format(Locale.ROOT, "onPurchasesUpdated: responseCode: %d. Purchases: %s",
                responseCode, (purchases != null ? purchases.toString() : "<none>")));

        if (mBillingClient == null) {
            Log.w(TAG, "onPurchasesUpdated: Billing client destroyed. Ignoring callback!");
            return;
        }

        // handlePurchase iterates mPurchases, so the list must exist before the loop even if
        // history hasn't loaded.
        if (responseCode == 0 && purchases != null) {

            if (mPurchases == null)
                mPurchases = new ArrayList<>(skuInfoList.size());

            for (Purchase purchase : purchases) {
                handlePurchase(purchase, false);
            }
        } else if (responseCode == -1) {
            connectionState = ConnectionState.DISCONNECTED;
            mBillingClient.startConnection(this);
        } else if (responseCode == 1) {
            notifyPurchaseCanceled();
        } else if (responseCode == 7) {
            // In debug mode, owned purchases returned with code 7 are offered for consumption
            // before the failure is reported.
            if (debugEnabled && purchases != null) {
                for (Purchase purchase: purchases) {
                    debugTryConsumeNonconsumable(purchase);
                }
            }
            notifyPurchaseFailed(3);
        } else if (responseCode == 4) {
            notifyPurchaseFailed(2);
        } else {
            Log.w(TAG, String.format("onPurchasesUpdated: Unexpected response code: %d!", responseCode));
            notifyPurchaseFailed(0);
        }

        // Purchase callbacks can free the queue, so any waiting requests run now.
        processExecutionQueue();
    }

    /**
     * Callback for query product information, used to read products information from Google. Those values are then sent up to
     * the application layer.
     * {@inheritDoc}
     */
    @Override
    public void onSkuDetailsResponse(int billingResponse, List<SkuDetails> skuDetailsList) {
        debugLog(String.format(Locale.ROOT, "onSkuDetailsResponse: responseCode: %d.", billingResponse));

        if (mBillingClient == null) {
            Log.w(TAG, "onSkuDetailsResponse: Billing client destroyed. Ignoring callback!");
            return;
        }

        // Details for the inapp and subs queries arrive in separate responses and are merged into
        // one map.
        if (billingResponse == 0 && skuDetailsList != null) {

            if (skuDetailsMap == null)
                skuDetailsMap = new HashMap<>(skuInfoList.size());

            for (SkuDetails skuData : skuDetailsList) {
                // The first details received for an SKU are kept; later ones for the same SKU are
                // ignored.
                if (!skuDetailsMap.containsKey(skuData.getSku())) {
                    skuDetailsMap.put(skuData.getSku(), skuData);
                }
            }

            // The whole map is sent each time, so after the subs response the inapp details are
            // reported a second time.
            notifyAboutSkuDetails(skuDetailsMap.values());
        } else if (billingResponse == -1) {
            // The query is not re-queued; the details stay unloaded until a later connection finds
            // skuDetailsMap still null.
            connectionState = ConnectionState.DISCONNECTED;
            mBillingClient.startConnection(this);
        } else {
            Log.w(TAG, String.format("onSkuDetailsResponse: Unexpected response code: %d!", billingResponse));
        }

        processExecutionQueue();
    }

    @Override
    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
        // Results of the "inapp" and "subs" history queries each arrive here separately.
        debugLog(String.format(Locale.ROOT, "onPurchaseHistoryResponse: responseCode: %d.", responseCode));

        if (mBillingClient == null) {
            Log.w(TAG, "onPurchaseHistoryResponse: Billing client destroyed. Ignoring callback!");
            return;
        }

        if (responseCode == 0) {

            // Capacity covers both the registered SKUs and the returned history.
            if (mPurchases == null)
                mPurchases = new ArrayList<>(Math.max(skuInfoList.size(), purchasesList != null ? purchasesList.size() : 0));

            if (purchasesList != null) {
                for (Purchase purchase : purchasesList) {
                    // This skips the SKU offered for debug consumption in purchaseItem, so it
                    // isn't restored while its dialog is pending.
                    if (debugNoRestoreSku != null && debugNoRestoreSku.equals(purchase.getSku())) {
                        Log.d(TAG, String.format("onPurchaseHistoryResponse: purchase for sku: %s will not be restored, because it's pending to be consumed for testing!", purchase.getSku()));
                        continue;
                    }
                    // Marking the purchase as from history makes consumables consume without a
                    // dialog, non-consumables restore, and invalid ones be skipped silently.
                    handlePurchase(purchase, true);
                }
            }
        } else if (responseCode == -1) {
            connectionState = ConnectionState.DISCONNECTED;
            mBillingClient.startConnection(this);
        } else {
            Log.w(TAG, String.format("onPurchaseHistoryResponse: Unexpected response code: %d!", responseCode));
        }

        processExecutionQueue();
    }

    @Override
    public void onConsumeResponse(int responseCode, String purchaseToken) {
        // Only tokens registered in pendingConsumePurchases can be resolved here; the entry's
        // purchase and origin drive the outcome.
        debugLog(String.format(Locale.ROOT, "onConsumeResponse: responseCode: %d, Purchase token: %s.", responseCode, purchaseToken));

        if (mBillingClient == null) {
            Log.w(TAG, "onConsumeResponse: Billing client destroyed. Ignoring callback!");
            return;
        }

        // A token with no pending entry gives generic failure 0 and stops before the queue is run.
        final PendingConsumeRequest consumeRequest = pendingConsumePurchases.get(purchaseToken);
        if (consumeRequest == null) {
            Log.w(TAG, String.format("onConsumeResponse: Pending consume purchase request with a token '%s' not found, cannot consume it!", purchaseToken));
            notifyPurchaseFailed(0);
            return;
        }

        final String sku = consumeRequest.purchase.getSku();

        // An unregistered SKU gives failure 2, and the pending entry is left in the map.
        final SkuInfo skuInfo = skuInfoList.get(sku);
        if (skuInfo == null) {
            Log.e(TAG, String.format("onConsumeResponse: Unknown sku: '%s'!", sku));
            notifyPurchaseFailed(2);
            return;
        }

        // Handle the result
        if (responseCode == 0) {

            // Consumables are delivered as new purchases even when they came from history; a
            // non-consumable whose consume was not from history (the debug consume path) is also
            // reported as a new purchase.
            if ((skuInfo.skuType == 0) ||
                    ((skuInfo.skuType == 1) && !consumeRequest.isFromHistory)) {
                // Consumed a new purchase - deliver it to the application
                pendingConsumePurchases.remove(purchaseToken);
                // Recording before the notification lets handlePurchase skip the same token if the
                // store reports it again.
                recordPurchase(consumeRequest.purchase);
                notifyProductPurchased(sku, consumeRequest.purchase.getOrderId(),
                        consumeRequest.purchase.getPurchaseToken(), consumeRequest.purchase.getOriginalJson(), consumeRequest.purchase.getSignature());
            } else if (skuInfo.skuType == 1) {
                // Non-consumable item from purchase history - send it as restored
                pendingConsumePurchases.remove(purchaseToken);
                recordPurchase(consumeRequest.purchase);
                // Non-consumables from history are reported as restored and not as new purchases.
                notifyPurchaseRestored(sku, consumeRequest.purchase.getOrderId(), consumeRequest.purchase.getPurchaseToken());

            } else if (skuInfo.skuType == 2) {
                // A consumed subscription is not delivered; it gives generic failure 0.
                pendingConsumePurchases.remove(purchaseToken);
                notifyPurchaseFailed(0);
            }
        } else if (responseCode == -1) {
            // The pending entry is kept so the retried consume can still find its purchase by
            // token.
            connectionState = ConnectionState.DISCONNECTED;
            mBillingClient.startConnection(this);

            // Re-add request to consume it next request
            queueConsumeRequest(purchaseToken);
        } else if (responseCode == 8) {
            Log.i(TAG, String.format("onConsumeResponse: Item with a token '%s' is not owned, cannot consume it!", purchaseToken));

            pendingConsumePurchases.remove(purchaseToken);
            if (!consumeRequest.isFromHistory) {
                notifyPurchaseFailed(4);
            }
        } else if (responseCode == 4) {
            Log.i(TAG, String.format("onConsumeResponse: Item with a token '%s' is unavailable, cannot consume it!", purchaseToken));

            pendingConsumePurchases.remove(purchaseToken);
            if (!consumeRequest.isFromHistory) {
                notifyPurchaseFailed(2);
            }
        } else {
            Log.w(TAG, String.format("onConsumeResponse: Unexpected response code: %d!", responseCode));
            pendingConsumePurchases.remove(purchaseToken);
            if (!consumeRequest.isFromHistory) {
                notifyPurchaseFailed(0);
            }
        }

        // Consumption results may unblock queued work, so the queue is run again.
        processExecutionQueue();
    }

    /**
     * The price is passed in hundredths of the currency unit by integer division of micros:
     * 1,990,000 micros / 10000 = 199.
     */
    private void notifyAboutSkuDetails(Collection<SkuDetails> skuDetailsCollection) {

        for (SkuDetails skuDetails : skuDetailsCollection) {
            notifyProductInfoReceived(skuDetails.getSku(), skuDetails.getPrice(), skuDetails.getPriceAmountMicros() / 10000, skuDetails.getPriceCurrencyCode(),
                    skuDetails.getTitle(), skuDetails.getDescription());
        }
    }

    /**
     * Priority requests go in front of everything already queued; others are appended.
     */
    private void queueServiceRequest(Callable<Boolean> request, boolean isPriority) {
        if (isPriority)
            executionQueue.add(0, request);
        else
            executionQueue.add(request);

        // Processing starts right away, so when connected and idle the new request may run before
        // this method returns.
        processExecutionQueue();
    }

    /**
     * Requests run strictly in order; a failing state check stops the loop and leaves the
     * remaining requests for the next call from a callback or a new request.
     */
    private void processExecutionQueue() {
        // Returns early when already inside the loop, which stops nested calls from running
        // requests out of order.
        if (processingQueue || executionQueue.isEmpty())
            return;

        processingQueue = true;
        while (!executionQueue.isEmpty()) {
            if (mBillingClient == null) {
                Log.e(TAG, "processExecutionQueue: Client unexpectedly disconnected!");
                break;
            }

            if (connectionState == ConnectionState.PERMANENT_FAILURE) {
                Log.w(TAG, "processExecutionQueue: Cannot process requests queue, permanent failure!");
                break;
            }

            // While setup is pending, onBillingSetupFinished will call this method again.
            if (connectionState == ConnectionState.CONNECTION_PENDING) {
                break;
            } else if (connectionState == ConnectionState.DISCONNECTED || !mBillingClient.isReady()) {
                Log.i(TAG, "processExecutionQueue: Trying to reconnect to Billing service...");
                connectionState = ConnectionState.DISCONNECTED;
                mBillingClient.startConnection(this);
                break;
            }

            // The request is only peeked at; it is removed after it returns true, so a false
            // result keeps it for a retry.
            Callable<Boolean> request = executionQueue.get(0);
            try {
                if (request.call())
                    executionQueue.remove(0);
                else {
                    break;
                }
            } catch (Exception e) {
                executionQueue.remove(0);
                Log.e(TAG, String.format("processExecutionQueue: Got exception while processing billing request. Request is removed! Exception message: %s", e.getMessage()));
                e.printStackTrace();

                processingQueue = false;
                notifyExecutionException(e);
                return;
            }
        }
        processingQueue = false;
    }

    /**
     * Method performs request to a store for each SKU that's registered in skuInfoList,
     * to retrieve item information like prices, title and description.
     */
    private void requestProductsInfo() {
        // Nothing is queued without a usable client; the call then only logs a warning.
        if (connectionState == ConnectionState.PERMANENT_FAILURE || mBillingClient == null) {
            Log.w(TAG, "requestProductsInfo: No billing client or it's in PERMANENT_FAILURE state!");
        } else {
            final List<String> inappSkus;
            final List<String> subsSkus;

            List<String> inappList = null;
            List<String> subsList = null;
            // SKU types 0 and 1 are queried as inapp and type 2 as subs; any other type is left
            // out of both lists.
            for (Map.Entry<String, SkuInfo> entry : skuInfoList.entrySet()) {
                SkuInfo skuInfo = entry.getValue();
                if ((skuInfo.skuType == 0) || (skuInfo.skuType == 1)) {
                    if (inappList == null) {
                        inappList = new ArrayList<>(skuInfoList.size());
                    }
                    inappList.add(entry.getKey());
                } else if (skuInfo.skuType == 2) {
                    if (subsList == null) {
                        subsList = new ArrayList<>(skuInfoList.size());
                    }
                    subsList.add(entry.getKey());
                }
            }
            // Final copies so the anonymous requests below can capture the lists.
            inappSkus = inappList;
            subsSkus = subsList;

            if (inappSkus != null) {
                // Both queries go to the front. When the queue can't run yet, the subs query
                // queued second ends up ahead of the inapp one.
                queueServiceRequest(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(inappSkus).setType("inapp");
                        // The result arrives in onSkuDetailsResponse.
                        mBillingClient.querySkuDetailsAsync(params.build(), GoogleBilling.this);
                        return true;
                    }
                }, true);
            }

            if (subsSkus != null) {
                queueServiceRequest(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(subsSkus).setType("subs");
                        mBillingClient.querySkuDetailsAsync(params.build(), GoogleBilling.this);
                        return true;
                    }
                }, true);
            }
        }
    }

    /**
     * Method queues purchase history queries for the registered in-app items and subscriptions
     */
    private void queryPurchaseHistory() {
        // As in requestProductsInfo, nothing is queued without a usable client.
        if ((connectionState == ConnectionState.PERMANENT_FAILURE) || (mBillingClient == null)) {
            Log.w(TAG, "queryPurchaseHistory: No billing client or it's in PERMANENT_FAILURE state!");
        } else {
            // Clearing here lets a fresh history load restore every SKU; purchaseItem sets the
            // field again after calling this method.
            debugNoRestoreSku = null;
            // Check which item types are registered, so only the needed queries are made
            boolean hasInApps = false;
            boolean hasSubscriptions = false;
            // The loop stops as soon as both kinds are found, since only the presence of each type
            // matters.
            for (SkuInfo skuInfo : skuInfoList.values()) {
                if ((skuInfo.skuType == 0) || (skuInfo.skuType == 1)) {
                    hasInApps = true;
                } else if (skuInfo.skuType == 2) {
                    hasSubscriptions = true;
                }
                if (hasInApps && hasSubscriptions)
                    break;
            }
            if (hasInApps) {
                queueServiceRequest(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // The result arrives in onPurchaseHistoryResponse.
                        mBillingClient.queryPurchaseHistoryAsync("inapp", GoogleBilling.this);
                        return true;
                    }
                }, true);
            }
            if (hasSubscriptions) {
                queueServiceRequest(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        mBillingClient.queryPurchaseHistoryAsync("subs", GoogleBilling.this);
                        return true;
                    }
                }, true);
            }
        }
    }

    /**
     * Requires mPurchases to be non-null; both callers create it first. Subscription purchases
     * from history fall through every branch and are ignored.
     */
    private void handlePurchase(final Purchase purchase, boolean isFromHistory) {

        // Check if found purchase was already processed
        if (!mPurchases.isEmpty()) {
            for (Purchase processedPurchase: mPurchases) {
                if (processedPurchase.getPurchaseToken().equals(purchase.getPurchaseToken())) {
                    Log.w(TAG, String.format("handlePurchase: Already have registered a purchase: '%s'. Skipping...", purchase));
                    return;
                }
            }
        }

        // A bad signature reports failure 0 only for a live purchase; history entries are skipped
        // silently.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.w(TAG, String.format("handlePurchase: Got a purchase: '%s' with an invalid signature. Skipping...", purchase));
            if (!isFromHistory) {
                notifyPurchaseFailed(0);
            }
            return;
        }

        final String sku = purchase.getSku();
        final String orderId = purchase.getOrderId();
        SkuInfo skuInfo = skuInfoList.get(sku);
        // Purchases for unregistered SKUs are skipped without any notification.
        if (skuInfo == null) {
            Log.w(TAG, String.format("handlePurchase: Got a purchase: '%s' but it's SKU is not registered. Skipping...", purchase));
            return;
        }

        if (skuInfo.skuType == 0) {
            // Consumable - consume it
            final String purchaseToken = purchase.getPurchaseToken();
            // A token already waiting for consumption is not queued twice.
            if (pendingConsumePurchases.containsKey(purchaseToken)) {
                Log.w(TAG, String.format("handlePurchase: Pending purchase request with a purchase token '%s' already registered. Skipping...", purchaseToken));
            } else {
                // History consumables are consumed without a dialog; delivery happens in
                // onConsumeResponse.
                if (isFromHistory) {
                    pendingConsumePurchases.put(purchaseToken, new PendingConsumeRequest(purchase, true));
                    queueConsumeRequest(purchaseToken);
                } else {
                    // Outside debug mode debugConfirm runs the YES action directly, so the consume
                    // is queued without asking.
                    debugConfirm("handlePurchase",
                            String.format("Queue consume request for purchase of consumable SKU '%s' (YES) or drop it with generic failure code (NO)?", sku),
                            new Runnable() {
                                @Override
                                public void run() {
                                    pendingConsumePurchases.put(purchaseToken, new PendingConsumeRequest(purchase, false));
                                    queueConsumeRequest(purchaseToken);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The NO choice still records the purchase, so a repeat report
                                    // of this token is skipped, then reports failure 0.
                                    recordPurchase(purchase);
                                    notifyPurchaseFailed(0);
                                }
                            }
                    );
                }
            }
        } else if (skuInfo.skuType == 1) {
            // This is not consumable product, there is no need to ask store to consume item. Just mark it as redeemed
            if (isFromHistory) {
                // Non-consumables need no store call, so they are recorded and reported straight
                // away.
                recordPurchase(purchase);
                notifyPurchaseRestored(sku, orderId, purchase.getPurchaseToken());
            } else {
                // In debug mode ask whether the purchase should be delivered to the application
                debugConfirm("handlePurchase",
                        String.format("Record and send purchase of Non-consumable SKU '%s' to app?", sku),
                        new Runnable() {
                            // Outside debug mode this action runs directly and delivers the
                            // purchase.
                            @Override
                            public void run() {
                                recordPurchase(purchase);

                                notifyProductPurchased(sku, purchase.getOrderId(),
                                        purchase.getPurchaseToken(), purchase.getOriginalJson(), purchase.getSignature());
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // Recording even on NO makes later reports of the same token be
                                // skipped.
                                recordPurchase(purchase);
                                notifyPurchaseFailed(0);
                            }
                        });
            }
        } else if (skuInfo.skuType == 2 && !isFromHistory) {
            // Notify that subscription purchase failed
            notifyPurchaseFailed(0);
        }
    }

    /**
     * Makes purchase list contain exactly one purchase per SKU.
     */
    private void recordPurchase(Purchase purchase) {
        // Every earlier purchase with the same SKU is removed before adding: after tokens t1 and
        // then t2 for SKU x, only t2 remains, so t1 is no longer matched by the duplicate check in
        // handlePurchase.
        Iterator<Purchase> iterator = mPurchases.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getSku().equals(purchase.getSku())) {
                iterator.remove();
            }
        }
        mPurchases.add(purchase);
    }

    /**
     * Pairs a purchase with its origin; in onConsumeResponse the origin decides between purchased
     * and restored, and whether failures are reported.
     */
    private class PendingConsumeRequest {
        final Purchase purchase;
        final boolean isFromHistory;

        PendingConsumeRequest(Purchase purchase, boolean isFromHistory) {
            this.purchase = purchase;
            this.isFromHistory = isFromHistory;
        }
    }

    /**
     * Appended without priority. Callers must register the token in pendingConsumePurchases first,
     * or onConsumeResponse reports failure 0.
     */
    private void queueConsumeRequest(final String consumePurchaseToken) {
        queueServiceRequest(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                mBillingClient.consumeAsync(consumePurchaseToken, GoogleBilling.this);
                return true;
            }
        }, false);
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // An IOException counts as an invalid signature; other exceptions from verifyPurchase are
        // not caught here.
        try {
            return Security.verifyPurchase(publicKey, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * The negative button is added only when cancelText is non-null, and null actions simply close
     * the dialog.
     */
    private void showDebugAlertDialog(final String titleText, final String messageText,
                                      final String confirmText, final Runnable onConfirmButton,
                                      final String cancelText, final Runnable onCancelButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(titleText)
                .setMessage(messageText)
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (onConfirmButton != null)
                            onConfirmButton.run();
                    }
                });
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (onCancelButton != null)
                        onCancelButton.run();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Without debug mode onYesButton runs at once and onNoButton is never used, so onYesButton
     * must not be null while onNoButton may be.
     */
    private void debugConfirm(String sender, String message, Runnable onYesButton, Runnable onNoButton) {
        if (debugEnabled) {
            showDebugAlertDialog(
                    TAG + " DEBUG: " + sender,
                    message,
                    context.getString(android.R.string.yes),
                    onYesButton,
                    context.getString(android.R.string.no),
                    onNoButton
            );
        } else {
            onYesButton.run();
        }
    }

    /**
     * Runs only in debug mode, only for SKU type 1, and only when no consume for the token is
     * already pending.
     */
    private void debugTryConsumeNonconsumable(final Purchase purchase) {
        if (!debugEnabled)
            return;

        final String purchaseToken = purchase.getPurchaseToken();
        // Only non-consumable items are handled here
        SkuInfo skuInfo = skuInfoList.get(purchase.getSku());
        if (skuInfo == null || skuInfo.skuType != 1)
            return;

        if (!pendingConsumePurchases.containsKey(purchaseToken)) {

            // Ask if purchase should be consumed so it can be bought again
            debugConfirm(
                    "onPurchasesUpdated",
                    String.format("Non-consumable SKU '%s' is already purchased. Consume it so it can be purchased again?",
                            purchase.getSku()),
                    new Runnable() {
                        @Override
                        public void run() {
                            // Registered as not from history, so a successful consume records the
                            // purchase and reports it as purchased in onConsumeResponse.
                            pendingConsumePurchases.put(purchaseToken, new PendingConsumeRequest(purchase, false));
                            queueConsumeRequest(purchaseToken);
                        }
                    },
                    null
            );
        }
    }
}
