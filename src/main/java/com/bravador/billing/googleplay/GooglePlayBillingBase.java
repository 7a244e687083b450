/*
 * Shared Google Play billing logic layered over Billing. It validates purchase, query and consume
 * requests and keeps one in-flight purchase per product. Deferred client work runs through a deque
 * of Function<Boolean, Integer> requests. processExecutionQueue peeks the head, checks the client
 * and connection state, calls the request with execute true or false, and then removes or retries
 * it from the returned code. The loop stops while a connection is pending and resumes only when
 * processExecutionQueue is called again, so the subclass hooks that finish connecting must call
 * it. Incoming purchases pass through handlePurchase, which drops repeats by token and checks
 * signatures before notifying the observer.
 */
package com.bravador.billing.googleplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bravador.billing.Billing;
import com.bravador.billing.BillingObserver;
import com.bravador.billing.BillingObserver.PurchaseFailureCode;
import com.bravador.billing.ProductDescriptor;
import com.bravador.billing.ProductDescriptor.ProductType;
import com.bravador.billing.PurchaseInfo;
import com.bravador.billing.Security;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/*
 * A base class for API-specific IMPL classes.
 * Includes some operations which are shared by most of the API IMPL classes.
 */
public abstract class GooglePlayBillingBase extends Billing {

    // SHARED //////////////////////////////////////////////////////////////////////////////////////

    private static final String TAG = "GooglePlayBillingBase";

    /**
     * Source-retained int constants for internalConnectionState; the annotation only marks which
     * ints are legal.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    @Retention(RetentionPolicy.SOURCE)
    protected @interface InternalConnectionState {

        int DISCONNECTED = 0;
        int CONNECTION_PENDING = 1;
        // Once set, isBillingSupported returns false, and purchase, consume and queue requests are
        // failed instead of attempted.
        int PERMANENT_FAILURE = 2;
        int CONNECTED = 3;
    }

    /**
     * Codes a queued request returns to tell processExecutionQueue whether to drop it, retry it
     * now, or retry it after a backoff.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    @Retention(RetentionPolicy.SOURCE)
    protected @interface ExecutionRequestResult {

        int COMPLETED = 0;
        int RETRY_IMMEDIATELY = 1;
        int RETRY_DELAYED = 2;
        // In the loop below this is handled exactly like COMPLETED: only the current item is
        // removed, and any wider clearing is left to the request itself.
        int CANCEL_ALL = 3;
    }

    /**
     * Caps retriesCount and reconnectRetriesCount separately; counters are pre-incremented, so
     * attempts 1 through 5 proceed and the sixth gives up.
     */
    protected static final int MAX_RETRIES_COUNT = 5;
    /**
     * Backoff grows linearly with retriesCount: delays of 2000, 4000 and so on up to 10000 ms, 30
     * s in total before giving up.
     */
    protected static final long BACKOFF_STEP_MS = 2000;

    protected final String publicKey;
    protected final Activity mainActivity;
    protected String obfuscatedAccountId;
    protected String obfuscatedProfileId;

    /**
     * When false, verifyValidSignature accepts every purchase without checking it.
     */
    protected boolean signatureVerificationSupported;
    protected @InternalConnectionState int internalConnectionState = InternalConnectionState.DISCONNECTED;

    protected boolean pendingQueryProductDetails;
    /**
     * Count of purchase queries queued; queryPurchases adds nothing while it is above zero, and a
     * disconnect resets it to 0.
     */
    protected int pendingQueryPurchases;
    /**
     * Consumes in flight by token; debugTryConsumeNonconsumable checks it to avoid repeat dialogs,
     * and a disconnect clears it.
     */
    protected final Map<String/* purchaseToken */, String/* productId */> pendingPurchaseConsumes = new HashMap<>(16);
    protected final Map<String/* purchaseToken */, String/* productId */> pendingPurchaseAcknowledges = new HashMap<>(16);
    /**
     * Product ids with a purchase flow in progress; purchaseItemRequest refuses a second request
     * for any id in this set.
     */
    protected final Set<String/* product id */> pendingPurchasesProductIds = new HashSet<>(16);

    private final Handler     handler;
    /**
     * The head is always the next request to run; queryPurchases pushes to the front so purchase
     * queries jump ahead of queued work.
     */
    private final Deque<Function<Boolean, Integer>> executionQueue = new ArrayDeque<>(16);
    /**
     * Last purchase record seen per purchase token, used by handlePurchase to drop exact repeats.
     */
    private final Map<String, PurchaseInfo> knownPurchases = new HashMap<>(16);

    /**
     * Shared by submitRetryRequest and the RETRY_* results, and reset on every new queue
     * submission.
     */
    private int retriesCount;
    private int reconnectRetriesCount;
    /**
     * Reentrancy guard: a request that submits more work starts no nested loop, and the outer loop
     * picks the new item up.
     */
    private boolean processingExecutionQueue;

    public GooglePlayBillingBase(Activity activity, String key,
                                 ProductDescriptor[] products,
                                 BillingObserver billingObserver,
                                 boolean signatureVerification) {
        super(activity, products, billingObserver);
        this.mainActivity = activity;
        this.publicKey = key;
        this.signatureVerificationSupported = signatureVerification;
        // Bound to the main looper whatever thread constructs this, so delayed retries and delayed
        // queue runs execute on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Also returns true while disconnected or connecting; only a permanent failure reports billing
     * as unsupported.
     */
    @Override
    public final boolean isBillingSupported() {

        // Billing is considered supported unless the connection has permanently failed.
        //
        return internalConnectionState != InternalConnectionState.PERMANENT_FAILURE;
    }

    @Override
    public final void setAccountIdentifiers(String accountId, String profileId) {
        // Either identifier may be null here; the values are only stored for the subclass to use.
        debugLog(String.format(Locale.ROOT, "setAccountIdentifiers: obfuscatedAccountId: '%s', obfuscatedProfileId: '%s'.", accountId, profileId));
        this.obfuscatedAccountId = accountId;
        this.obfuscatedProfileId = profileId;
    }

    @Override
    public final void purchaseItemRequest(String productId) {
        // Checks run in order: an unknown id reports ITEM_UNAVAILABLE and no client reports
        // BILLING_UNAVAILABLE. A duplicate request returns with no observer callback at all.
        debugLog(String.format(Locale.ROOT, "purchaseItemRequest: productId: '%s'. Current connection state: %d.", productId, internalConnectionState));
        if (!productsDescriptors.containsKey(productId)) {
            Log.e(TAG, String.format("purchaseItemRequest: Unknown productId: '%s'!", productId));
            observer.onPurchaseFailed(PurchaseFailureCode.ITEM_UNAVAILABLE);
            return;
        }
        //
        if (internalConnectionState == InternalConnectionState.PERMANENT_FAILURE || !hasBillingClient()) {
            Log.w(TAG, "purchaseItemRequest: No billing client or it's in PERMANENT_FAILURE state!");
            observer.onPurchaseFailed(PurchaseFailureCode.BILLING_UNAVAILABLE);
            return;
        }
        // To prevent possible purchase flow errors we allow not more then 1 purchase at time
        // for each productId (both for consumable and non-consumable).
        //
        if (pendingPurchasesProductIds.contains(productId)) {
            Log.w(TAG, String.format("purchaseItemRequest: Purchase with productId '%s' is already pending!", productId));
            return;
        }
        // The product is marked before the flow starts, so a second request arriving during the
        // flow is rejected.
        pendingPurchasesProductIds.add(productId);
        //
        handlePurchaseItemRequest(productId);
    }

    @Override
    public final void queryPurchasesRequest() {
        // queryPurchases may queue nothing when a query is already counted or a connection is
        // pending, yet the queue is still run to drain any work already waiting.
        queryPurchases();
        processExecutionQueue();
    }

    @Override
    public final void consumeOrAcknowledgePurchaseRequest(String productId, String purchaseToken) {
        // Every failure path reports through onProductConsumeOrAcknowledgeFinished with false
        // rather than throwing.
        if (internalConnectionState == InternalConnectionState.PERMANENT_FAILURE || !hasBillingClient()) {
            Log.w(TAG, "consumeOrAcknowledgePurchaseRequest: No billing client or it's in PERMANENT_FAILURE state!");
            observer.onProductConsumeOrAcknowledgeFinished(productId, purchaseToken, false);
            return;
        }
        //
        ProductDescriptor descriptor = productsDescriptors.get(productId);
        if (descriptor == null) {
            Log.e(TAG, String.format("consumeOrAcknowledgePurchaseRequest: Unknown productId: '%s'!", productId));
            observer.onProductConsumeOrAcknowledgeFinished(productId, purchaseToken, false);
        } else if (descriptor.productType == ProductType.INAPP_CONSUMABLE) {
            // Only consumables are consumed; non-consumables and subscriptions, the else branch,
            // are acknowledged.
            queueConsumeRequest(productId, purchaseToken);
        } else {
            queueAcknowledgeRequest(productId, purchaseToken);
        }
    }

    @Override
    public void destroy() {
        // Emptying the queue first makes any delayed processExecutionQueue callback still posted
        // on the handler return at once.
        executionQueue.clear();
        super.destroy();
    }

    protected final void resetRetriesCount() {
        // Chained assignment zeroes both counters.
        retriesCount = reconnectRetriesCount = 0;
    }

    protected void endBillingClientConnection() {
        // Runs unconditionally, so it also leaves PERMANENT_FAILURE or CONNECTION_PENDING for
        // DISCONNECTED.
        internalConnectionState = InternalConnectionState.DISCONNECTED;
        pendingQueryProductDetails = false;
        pendingQueryPurchases = 0;
        pendingPurchaseConsumes.clear();
        pendingPurchaseAcknowledges.clear();
    }

    protected void handleDisconnect() {
        // Acts only when CONNECTED, so a pending or permanently failed state is left as it is.
        if (internalConnectionState == InternalConnectionState.CONNECTED) {
            internalConnectionState = InternalConnectionState.DISCONNECTED;
            pendingQueryProductDetails = false;
            pendingQueryPurchases = 0;
            pendingPurchaseConsumes.clear();
            pendingPurchaseAcknowledges.clear();
        }
    }

    // returns true if connection is ready or successfully reconnecting
    protected boolean tryReconnect() {
        // A pending, connected or permanently failed state with a client present counts as ready;
        // only DISCONNECTED or a missing client leads to a new attempt.
        if (internalConnectionState != InternalConnectionState.DISCONNECTED && hasBillingClient()) {
            return true;
        }
        if (++reconnectRetriesCount <= MAX_RETRIES_COUNT) {
            Log.i(TAG, "tryReconnect: Trying to reconnect to Billing service...");
            // The state is set before starting, so processExecutionQueue returns and waits instead
            // of starting a second connection.
            internalConnectionState = InternalConnectionState.CONNECTION_PENDING;
            startBillingClientConnection();
            return true;
        }
        Log.e(TAG, "tryReconnect: Exhausted number of reconnect retries to Billing Client, canceling...");
        // The state stays DISCONNECTED rather than PERMANENT_FAILURE, so a later submission, which
        // resets the counters, can try again.
        internalConnectionState = InternalConnectionState.DISCONNECTED;
        return false;
    }


    /**
     * A delayed request waits BACKOFF_STEP_MS times the new count, for example 4000 ms on the
     * second retry. An immediate one runs synchronously on the caller's thread. A false return
     * means the budget is spent and the caller must report the failure.
     */
    protected final boolean submitRetryRequest(Runnable request, boolean delayed) {
        if (++retriesCount <= MAX_RETRIES_COUNT) {
            if (delayed) {
                handler.postDelayed(request, BACKOFF_STEP_MS * retriesCount);
            } else {
                request.run();
            }
            return true;
        }
        return false;
    }

    protected final void submitExecutionQueueRequest(Function<Boolean, Integer> request, boolean asFirst) {
        if (asFirst) {
            executionQueue.addFirst(request);
        } else {
            executionQueue.addLast(request);
        }
        // Every submission gives the whole queue a fresh retry budget, including items that were
        // already waiting.
        reconnectRetriesCount = retriesCount = 0;

        processExecutionQueue();
    }

    protected void processExecutionQueue() {
        // If not already in processing loop and there is something to process:
        //
        if (!processingExecutionQueue && !executionQueue.isEmpty()) {
            try {
                processingExecutionQueue = true;

                // First we aim for successful executions, so at first:
                //
                boolean execute = true;

                // Items are peeked without removing. Each item remains in the queue and is removed
                // only after its processing is finished.
                //
                while (!executionQueue.isEmpty()) {

                    // At first verify that billing client object is available:
                    //
                    if (!hasBillingClient()) {
                        Log.e(TAG, "processExecutionQueue: Billing Client unexpectedly destroyed!");
                        // With execute false each remaining item is called in turn to fail and
                        // then removed, so the loop drains the whole queue and every request gets
                        // its failure callback.
                        execute = false;
                    } else {
                        // Second: check the billing service connection state.
                        //
                        if (internalConnectionState == InternalConnectionState.PERMANENT_FAILURE) {
                            Log.w(TAG, "processExecutionQueue: Cannot process requests queue, permanent failure!");
                            execute = false;
                        } else if (internalConnectionState == InternalConnectionState.CONNECTION_PENDING) {
                            // Connection established soon will initiate next processExecutionQueue() call.
                            return;
                        } else if (internalConnectionState == InternalConnectionState.DISCONNECTED) {
                            // A true result leaves the item queued for the connection callback to
                            // resume; false makes the rest of the queue fail.
                            if (tryReconnect()) {
                                // As with previous states, we have to wait for successful connection callback here too.
                                return;
                            }
                            execute = false;
                        } else if (internalConnectionState == InternalConnectionState.CONNECTED) {
                            if (!isBillingReady()) {
                                // Dropping to DISCONNECTED first is what lets tryReconnect start a
                                // new connection rather than treat the state as ready.
                                handleDisconnect();
                                if (tryReconnect()) {
                                    return;
                                }
                                execute = false;
                            }
                        }
                    }
                    //
                    // Check if there is more items in the queue while certain connections state is confirmed.
                    //
                    Function<Boolean, Integer> processItem = executionQueue.peekFirst();
                    // The loop condition already guarantees an item, so this null check is only a
                    // guard.
                    if (processItem == null) {
                        return;
                    }
                    // Process the request; when execution is not possible it is told to fail.
                    //
                    int result = processItem.apply(execute);
                    // The item stays at the head during apply, which is why it must be removed
                    // explicitly afterwards.
                    switch (result) {
                        case ExecutionRequestResult.COMPLETED:
                            // Fallthrough.
                        case ExecutionRequestResult.CANCEL_ALL:
                            // It is OK if queue was cleared from the API class
                            // at a cost of that callback won't fire.
                            if (!executionQueue.isEmpty()) {
                                // Removes by reference rather than polling, because apply may have
                                // pushed new work to the front, so the head may no longer be this
                                // item.
                                executionQueue.remove(processItem);
                            }
                            break;

                        case ExecutionRequestResult.RETRY_IMMEDIATELY:
                            // Within the budget the same head item runs again on the next pass.
                            // After it, execute turns false and this item and all later ones are
                            // failed.
                            if (++retriesCount <= MAX_RETRIES_COUNT) {
                                break;
                            }
                            execute = false;
                            break;

                        case ExecutionRequestResult.RETRY_DELAYED:
                            if (++retriesCount <= MAX_RETRIES_COUNT) {
                                // With retriesCount 3 the queue is rerun after 6000 ms; the
                                // finally block clears the guard so that delayed call can enter.
                                handler.postDelayed(this::processExecutionQueue, BACKOFF_STEP_MS * retriesCount);
                                // The queue is processed again by the delayed call.
                                //
                                return;
                            }
                            execute = false;
                            break;
                    }

                }   // ** while (!executionQueue.isEmpty())
            } catch (Exception ex) {
                Log.e(TAG, "processExecutionQueue: Got exception while processing billing request. Request is removed!", ex);
                processingExecutionQueue = false;
                // The state falls back to DISCONNECTED and pending bookkeeping is cleared, so the
                // next run tries to reconnect.
                endBillingClientConnection();
                observer.onExecutionException(ex);
            } finally {
                processingExecutionQueue = false;
            }
        }
    }

    protected void queryPurchases() {
        // Prevents stacking duplicate queries while one is counted as queued.
        if (pendingQueryPurchases > 0) {
            return;
        }
        // While connecting, purchases are not queried.
        if (internalConnectionState == InternalConnectionState.CONNECTION_PENDING) {
            return;
        }
        if (internalConnectionState == InternalConnectionState.PERMANENT_FAILURE || !hasBillingClient()) {
            Log.w(TAG, "queryPurchases: No billing client or it's in PERMANENT_FAILURE state!");
            return;
        }
        // Check if we have any in-app product types to be queried for In-Apps.
        //
        Collection<ProductDescriptor> products = productsDescriptors.values();
        // Each push also runs the queue, so when connected the in-app query may run before the
        // subscription query has even been queued.
        if (products.stream().anyMatch((item) -> (item.productType == ProductType.INAPP_CONSUMABLE || item.productType == ProductType.INAPP_NONCONSUMABLE))) {
            ++pendingQueryPurchases;
            submitExecutionQueueRequest((execute) -> {
                if (execute) {
                    // Type 1 is used for in-app products and 2 for subscriptions; the subclass
                    // defines what each value selects.
                    billingClientQueryPurchasesAsync(1);
                }
                // COMPLETED even when not executed, so a failed connection simply drops the query.
                return ExecutionRequestResult.COMPLETED;
            }, true);
        }
        // Check if we have subscriptions in intended products ids.
        //
        if (products.stream().anyMatch((item) -> item.productType == ProductType.SUBSCRIPTION)) {
            ++pendingQueryPurchases;
            submitExecutionQueueRequest((execute) -> {
                if (execute) {
                    billingClientQueryPurchasesAsync(2);
                }
                return ExecutionRequestResult.COMPLETED;
            }, true);
        }
    }

    /**
     * removeOnFailed only decides whether a bad signature is reported to the observer.
     */
    protected void handlePurchase(PurchaseInfo purchase, boolean removeOnFailed) {
        // Get target products descriptor. Normally each purchase record object
        // should contain only one productId at time, so the first one is used.
        //
        ProductDescriptor products = purchase.products.isEmpty() ? null :
                productsDescriptors.get(purchase.products.get(0));
        // A purchase with no products or an unregistered first id is only logged; the observer is
        // not told.
        if (products == null) {
            Log.e(TAG, String.format("handlePurchase: Got a purchase, but it's first productId is not registered. Skipping.\n%s", purchase));
            return;
        }
        // Try to intercept duplicated purchase.
        //
        PurchaseInfo existingPurchase = knownPurchases.get(purchase.purchaseToken);
        if (existingPurchase != null) {
            // An identical record under a known token is dropped; a differing one, such as a
            // changed state, replaces the stored entry and is delivered again.
            if (existingPurchase.equals(purchase)) {
                Log.i(TAG, String.format("handlePurchase: duplicated purchase received:\n%s", purchase));
                return;
            }
            //
            knownPurchases.remove(purchase.purchaseToken);
        }
        // The record is stored before verification, so an identical redelivery of a purchase that
        // failed verification is later dropped as a duplicate.
        knownPurchases.put(purchase.purchaseToken, purchase);
        //
        // Try verify purchase data.
        //
        if (products.noVerify) {
            Log.i(TAG, String.format("handlePurchase: Verification of purchase for product '%s' is skipped by configuration.", products.productId));
        } else if (!verifyValidSignature(purchase.originalJson, purchase.signature)) {
            // signature verification failed
            Log.e(TAG, String.format("handlePurchase: Got a purchase but signature is bad. Skipping.\n%s", purchase));
            if (removeOnFailed) {
                observer.onPurchaseFailed(5);
            }
            return;
        } else {
            Log.i(TAG, String.format("handlePurchase: Got a verified purchase for product '%s' of type %d.", products.productId, products.productType));
        }
        //
        observer.onProductPurchaseUpdated(purchase);
    }

    /**
     * An IOException from verification counts as an invalid signature.
     */
    protected boolean verifyValidSignature(String purchaseJson, String signature) {
        try {
            if (signatureVerificationSupported) {
                return Security.verifyPurchase(publicKey, purchaseJson, signature);
            }
            return true;
        } catch (IOException ex) {
            Log.e(TAG, "verifyValidSignature: Got an exception trying to validate a purchase: " + ex);
            return false;
        }
    }

    /**
     * The positive button is always added and the negative one only with a caption; null callbacks
     * make a button just dismiss the dialog.
     */
    protected void showDebugAlertDialog(String title, String message, String positiveCaption, Runnable onPositiveResponse, String negativeCaption, Runnable onNegativeResponse) {
        @SuppressWarnings("deprecation")
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveCaption, (dialog, which) -> {
                    if (onPositiveResponse != null) {
                        onPositiveResponse.run();
                    }
                });
        //
        if (negativeCaption != null) {
            builder.setNegativeButton(negativeCaption, (dialog, which) -> {
                if (onNegativeResponse != null) {
                    onNegativeResponse.run();
                }
            });
        }
        //
        builder.create().show();
    }

    protected void debugConfirm(String title, String message, Runnable yesResponse, Runnable noResponse) {
        // Without debug mode yesResponse runs directly, so it must not be null; noResponse may be
        // null.
        if (debugEnabled) {
            showDebugAlertDialog(TAG + " DEBUG: " + title, message, "Yes", yesResponse, "No", noResponse);
        } else {
            yesResponse.run();
        }
    }

    /**
     * Debug-only helper that offers to consume an already-owned non-consumable so it can be bought
     * again; it skips tokens already pending consumption.
     */
    protected void debugTryConsumeNonconsumable(String productId, String purchaseToken) {
        // Pending consume to skip duplicated confirmation dialogs for same purchase token:
        //
        if (!debugEnabled) {
            return;
        }
        ProductDescriptor pd = productsDescriptors.get(productId);
        if (pd != null && pd.productType == ProductType.INAPP_NONCONSUMABLE && !pendingPurchaseConsumes.containsKey(purchaseToken)) {
            debugConfirm("Try Consume Non-consumable", String.format("Non-consumable Product Id '%s' is already purchased. Consume it so it can be purchased again?", productId), () -> queueConsumeRequest(productId, purchaseToken), null);
        }
    }

    // API SPECIFIC ////////////////////////////////////////////////////////////////////////////////
    // Go abstract down here
    //

    protected abstract boolean hasBillingClient();
    /**
     * Consulted only while CONNECTED; false triggers handleDisconnect and a reconnect.
     */
    protected abstract boolean isBillingReady();
    /**
     * Called with the state already CONNECTION_PENDING; the implementation has to set the outcome
     * state and run processExecutionQueue again, or queued work stays waiting.
     */
    protected abstract void startBillingClientConnection();
    /**
     * Receives 1 for in-app products and 2 for subscriptions from queryPurchases.
     */
    protected abstract void billingClientQueryPurchasesAsync(int purchasesType);
    protected abstract void queryProductsDetails();
    protected abstract void handlePurchaseItemRequest(String productId);
    /**
     * Called both from consumeOrAcknowledgePurchaseRequest and from the debug confirmation dialog.
     */
    protected abstract void queueConsumeRequest(String productId, String purchaseToken);
    protected abstract void queueAcknowledgeRequest(String productId, String purchaseToken);

}
