/*
 * Adapts the Google Play Billing Library client to the shared billing base. It builds and connects
 * a BillingClient, and queues purchase, consume, acknowledge and product-query requests through
 * the base's execution queue. Each asynchronous library answer is turned into observer
 * notifications. The instance is itself the listener for connection state, purchase updates,
 * product details, purchase queries and consumes, so those answers all return here. Product
 * details are kept in productDetailsMap, which purchase requests need before a flow can start.
 * Transient error codes go to submitRetryRequest, and most other outcomes end with
 * processExecutionQueue so that waiting requests can run.
 */
package com.bravador.billing.googleplay.google;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.bravador.billing.BillingObserver;
import com.bravador.billing.BillingObserver.PurchaseFailureCode;
import com.bravador.billing.ProductDescriptor;
import com.bravador.billing.ProductDescriptor.ProductType;
import com.bravador.billing.ProductDetailsInfo;
import com.bravador.billing.googleplay.GooglePlayBillingBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GooglePlayBilling extends GooglePlayBillingBase implements
		PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener, PurchasesResponseListener, ConsumeResponseListener {
	private static final String TAG = GooglePlayBilling.class.getSimpleName();

	/**
	 * Set to null by destroy. Each callback tests it, so results that arrive after destroy are
	 * ignored.
	 */
	private BillingClient billingClient;
	/**
	 * Keyed by product id. It stays null until the first successful product-details response, and
	 * is set back to null when a connected client disconnects, which makes purchase requests wait.
	 */
	private Map<String, ProductDetails> productDetailsMap;

	public GooglePlayBilling(Activity mainActivity,
							 String licensingKey,
							 ProductDescriptor[] products,
							 BillingObserver observer) {
		super(mainActivity, licensingKey, products, observer, true);
		// enablePendingPurchases lets the library report purchases still awaiting payment, and
		// setListener routes every purchase update to onPurchasesUpdated on this instance.
		billingClient = BillingClient.newBuilder(context)
				.enablePendingPurchases()
				.setListener(this)
				.build();
		// Connecting
		internalConnectionState = InternalConnectionState.CONNECTION_PENDING;
		// The connection starts from the constructor, so onBillingSetupFinished can arrive at any
		// time after construction. The pending state is written before the call, so the callback's
		// own state change comes after it.
		billingClient.startConnection(this);
	}

	@Override
	protected void handlePurchaseItemRequest(final String productId) {
		// The ids are read into locals when the request is made, so the queued lambda uses these
		// values even if the fields change before it runs.
		final String obfuscatedAccountId = this.obfuscatedAccountId;
		final String obfuscatedProfileId = this.obfuscatedProfileId;
		submitExecutionQueueRequest(canExecute -> {
			debugLog(String.format(Locale.ROOT, "launchBillingFlow: productId: '%s'.", productId));
			// When canExecute is false, the purchase fails at once with ERROR and its id is
			// dropped from pendingPurchasesProductIds.
			if (!canExecute) {
				pendingPurchasesProductIds.remove(productId);
				observer.onPurchaseFailed(PurchaseFailureCode.ERROR);
				return ExecutionRequestResult.COMPLETED;
			}

			if (productDetailsMap == null) {
				Log.w(TAG, String.format("launchBillingFlow: Products list is not yet ready, will re-submit purhcase request for productId '%s' later", productId));
				// Waiting for the product list resets the retry counter before the request is
				// handed back to be retried after a delay.
				resetRetriesCount();
				return ExecutionRequestResult.RETRY_DELAYED;
			}

			// A product id that is absent from the last details response fails with
			// ITEM_UNAVAILABLE instead of being retried.
			final ProductDetails productDetails = productDetailsMap.get(productId);
			if (productDetails == null) {
				Log.e(TAG, String.format("launchBillingFlow: Passed productId ('%s') is not present in the list of available items.", productId));
				pendingPurchasesProductIds.remove(productId);
				observer.onPurchaseFailed(PurchaseFailureCode.ITEM_UNAVAILABLE);
				return ExecutionRequestResult.COMPLETED;
			}

			// Each flow carries exactly one product, as a single ProductDetailsParams in a
			// one-element list.
			final BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
					.setProductDetails(productDetails)
					.build();
			final List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
			productDetailsParamsList.add(productDetailsParams);
			final BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(productDetailsParamsList);
			// The account and profile ids are set only when present. A null value leaves them off
			// the flow.
			if (obfuscatedAccountId != null)
				builder.setObfuscatedAccountId(obfuscatedAccountId);
			if (obfuscatedProfileId != null)
				builder.setObfuscatedProfileId(obfuscatedProfileId);
			final BillingFlowParams billingFlowParams = builder.build();

			// launchBillingFlow only reports whether the flow could start. The purchase outcome
			// itself arrives later in onPurchasesUpdated.
			final BillingResult result = billingClient.launchBillingFlow(mainActivity, billingFlowParams);
			final int response = result.getResponseCode();
			debugLog(String.format(Locale.ROOT, "launchBillingFlow: response code: %d.", response));
			switch (response) {
				// OK returns before the id is removed, so the product stays pending until
				// onPurchasesUpdated clears it.
				case BillingResponseCode.OK:
					return ExecutionRequestResult.COMPLETED;
				case BillingResponseCode.USER_CANCELED:
					observer.onPurchaseCanceled();
					break;
				case BillingResponseCode.SERVICE_UNAVAILABLE:
				case BillingResponseCode.NETWORK_ERROR:
					return ExecutionRequestResult.RETRY_DELAYED;
				case BillingResponseCode.SERVICE_DISCONNECTED:
					// A disconnected service is retried at once, unlike the transient errors above,
					// which are retried after a delay.
					return ExecutionRequestResult.RETRY_IMMEDIATELY;
				case BillingResponseCode.BILLING_UNAVAILABLE:
					observer.onPurchaseFailed(PurchaseFailureCode.BILLING_UNAVAILABLE);
					break;
				case BillingResponseCode.ITEM_UNAVAILABLE:
					observer.onPurchaseFailed(PurchaseFailureCode.ITEM_UNAVAILABLE);
					break;
				// Logged with the product id, then reported to the observer as
				// BILLING_UNAVAILABLE.
				case BillingResponseCode.DEVELOPER_ERROR:
					Log.e(TAG, String.format("launchBillingFlow: Got BillingResponseCode.DEVELOPER_ERROR when trying to purchase ProductId: '%s'.", productId));
					observer.onPurchaseFailed(PurchaseFailureCode.BILLING_UNAVAILABLE);
					break;
				case BillingResponseCode.ITEM_ALREADY_OWNED:
					observer.onPurchaseFailed(PurchaseFailureCode.ITEM_ALREADY_OWNED);
					break;
				default:
					observer.onPurchaseFailed(PurchaseFailureCode.ERROR);
					break;
			}
			// Every handled outcome that reaches here has already notified the observer, so the
			// request is finished and no longer pending.
			pendingPurchasesProductIds.remove(productId);
			return ExecutionRequestResult.COMPLETED;
		}, false);
	}

	/**
	 * Ends the connection and nulls the client before the base cleanup runs, so any library
	 * callbacks still in flight see null and return early.
	 */
	@Override
	public void destroy() {
		if (billingClient != null) {
			debugLog("destroy: Disconnecting and resetting Billing Client.");
			billingClient.endConnection();
			billingClient = null;
		}
		super.destroy();
	}

	// BillingClientStateListener implementation
	// Called on connection attempt
	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		// On OK, product details are fetched only if none are held, the state becomes CONNECTED,
		// owned purchases are queried and the queue is drained. The four listed failure codes set
		// PERMANENT_FAILURE and still drain the queue. Any other code leaves the state as it was.
		debugLog(String.format(Locale.ROOT, "onBillingSetupFinished: Billing Result %s.", billingResult));
		if (billingClient == null) {
			Log.w(TAG, "onBillingSetupFinished: Billing client destroyed. Ignoring callback!");
			return;
		}

		final int response = billingResult.getResponseCode();
		if (response == BillingResponseCode.OK) {
			// A map kept from an earlier connection is reused here. handleDisconnect clears it
			// only when the disconnect comes from CONNECTED.
			if (productDetailsMap == null)
				queryProductsDetails();

			// Connected
			internalConnectionState = InternalConnectionState.CONNECTED;
			queryPurchases();
			processExecutionQueue();
		} else if (response == BillingResponseCode.BILLING_UNAVAILABLE
				|| response == BillingResponseCode.SERVICE_UNAVAILABLE
				|| response == BillingResponseCode.DEVELOPER_ERROR
				|| response == BillingResponseCode.ERROR) {
			// Permanent failure
			internalConnectionState = InternalConnectionState.PERMANENT_FAILURE;
			processExecutionQueue();
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		Log.i(TAG, "onBillingServiceDisconnected");
		if (billingClient == null) {
			Log.w(TAG, "onBillingServiceDisconnected: Billing client destroyed. Ignoring callback!");
			return;
		}
		// Once the state is PERMANENT_FAILURE, a disconnect changes nothing and the queue is not
		// drained.
		if (internalConnectionState != InternalConnectionState.PERMANENT_FAILURE) {
			handleDisconnect();
			processExecutionQueue();
		}
	}

	// PurchasesUpdatedListener implementation
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		final int response = billingResult.getResponseCode();
		debugLog(String.format(Locale.ROOT, "onPurchasesUpdated: responseCode: %d. Purchases: %s", response, purchases != null ? purchases.toString() : "<none>"));

		// True when any returned product was still pending. The single flag is passed to
		// handlePurchase for every purchase in the batch, not worked out per purchase.
		boolean processedPendingPurchase = false;
		if (billingClient == null) {
			Log.w(TAG, "onPurchasesUpdated: Billing client destroyed. Ignoring callback!");
			return;
		}

		// Clear pending purchase requests for the returned products
		if (purchases != null) {
			for(final Purchase purchase : purchases) {
				for(final String product : purchase.getProducts()) {
					// Example: with "a" pending and a returned purchase listing products "a" and
					// "b", "a" is removed and the flag is set, while "b" is skipped.
					if (pendingPurchasesProductIds.contains(product)) {
						pendingPurchasesProductIds.remove(product);
						processedPendingPurchase = true;
					}
				}
			}
		} else {
			// A cancelled or failed flow comes without purchases; it ends the pending requests
			pendingPurchasesProductIds.clear();
		}

		// Purchases are handled only on OK with a non-null list. OK with a null list falls to the
		// final else and fails as ERROR.
		if (response == BillingResponseCode.OK && purchases != null) {
			for (final Purchase purchase : purchases) {
				handlePurchase(TypesConverter.ConvertPurchase(purchase), processedPendingPurchase);
			}
		}
		else if (response == BillingResponseCode.SERVICE_DISCONNECTED
				|| response == BillingResponseCode.NETWORK_ERROR
				|| response == BillingResponseCode.SERVICE_UNAVAILABLE
				|| response == BillingResponseCode.ERROR) {
			// If a retry is scheduled, the observer is not told and the queue is not processed
			// yet. Otherwise the failure is reported as a network error or a general error.
			if (submitRetryRequest(this::queryProductsDetails, true))
				return;
			// The retry scheduled above re-runs queryProductsDetails. When no retry is scheduled,
			// NETWORK_ERROR is reported as NETWORK_ERROR and the other three codes are reported as
			// ERROR.
			observer.onPurchaseFailed(response == BillingResponseCode.NETWORK_ERROR ? PurchaseFailureCode.NETWORK_ERROR : PurchaseFailureCode.ERROR);
		} else if (response == BillingResponseCode.USER_CANCELED) {
			observer.onPurchaseCanceled();
		} else if (response == BillingResponseCode.ITEM_ALREADY_OWNED) {
			// With debugEnabled, each already-owned purchase is passed to
			// debugTryConsumeNonconsumable with its first product id and its token.
			if (debugEnabled && purchases != null) {
				for (Purchase purchase : purchases)
					debugTryConsumeNonconsumable(purchase.getProducts().get(0), purchase.getPurchaseToken());
			}

			observer.onPurchaseFailed(PurchaseFailureCode.ITEM_ALREADY_OWNED);
		} else if (response == BillingResponseCode.ITEM_UNAVAILABLE) {
			observer.onPurchaseFailed(PurchaseFailureCode.ITEM_UNAVAILABLE);
		} else {
			Log.w(TAG, String.format("onPurchasesUpdated: Unexpected response code or purchases data is null: %d!", response));
			observer.onPurchaseFailed(PurchaseFailureCode.ERROR);
		}
		// Every branch that did not return on a scheduled retry ends here by draining the queue.
		processExecutionQueue();
	}

	// ProductDetailsResponseListener implementation
	@Override
	public void onProductDetailsResponse(BillingResult billingResult,
										 List<ProductDetails> productDetailsList) {
		final int response = billingResult.getResponseCode();
		debugLog(String.format(Locale.ROOT, "onProductDetailsResponse: responseCode: %d.", response));

		// The in-flight flag is cleared before the null check, so it no longer blocks
		// queryProductsDetails, even after destroy.
		pendingQueryProductDetails = false;
		if (billingClient == null) {
			Log.w(TAG, "onProductDetailsResponse: Billing client destroyed. Ignoring callback!");
			return;
		}

		if (response == BillingResponseCode.OK) {
			// The map is allocated once, sized to the descriptor count. It is then cleared and
			// refilled on each OK response, so ids missing from the latest response are dropped.
			if (productDetailsMap == null)
				productDetailsMap = new HashMap<>(productsDescriptors.size());
			productDetailsMap.clear();
			for(ProductDetails pd : productDetailsList)
				productDetailsMap.put(pd.getProductId(), pd);

			// Each library ProductDetails is converted to a ProductDetailsInfo, so the observer
			// receives one entry per returned product, in the same order.
			ArrayList<ProductDetailsInfo> productDetailsInfoList = new ArrayList<>(productDetailsList.size());
			for (ProductDetails productDetails : productDetailsList) {
				ProductDetailsInfo productDetailsInfo = TypesConverter.ConvertProductDetails(productDetails);
				productDetailsInfoList.add(productDetailsInfo);
			}
			observer.onProductDetailsReceived(productDetailsInfoList);
		}
		else if (response == BillingResponseCode.SERVICE_DISCONNECTED
				|| response == BillingResponseCode.NETWORK_ERROR
				|| response == BillingResponseCode.SERVICE_UNAVAILABLE
				|| response == BillingResponseCode.ERROR) {
			// When a retry is scheduled, the queue is not drained. Otherwise, including for
			// unexpected codes, the queue is drained and productDetailsMap is left as it was.
			if (submitRetryRequest(this::queryProductsDetails, true))
				return;
		} else {
			Log.w(TAG, String.format("onProductDetailsResponse: Unexpected response code: %d!", response));
		}
		processExecutionQueue();
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
		int response = result.getResponseCode();
		debugLog(String.format(Locale.ROOT, "onQueryPurchasesResponse: responseCode: %d.", response));
		// Each response balances one counted query. The count never goes below zero, and an extra
		// response is only logged.
		if (pendingQueryPurchases > 0)
			pendingQueryPurchases--;
		else
			Log.w(TAG, "onQueryPurchasesResponse: Unbalanced pending query requests count, still proceeding...");

		if (billingClient == null) {
			Log.w(TAG, "onQueryPurchasesResponse: Billing client destroyed. Ignoring callback!");
			return;
		}

		if (response == BillingResponseCode.OK) {
			for (Purchase purchase : purchases) {
				// Purchases found by a query always pass false as the second argument, unlike
				// onPurchasesUpdated, which passes whether a pending request matched.
				handlePurchase(TypesConverter.ConvertPurchase(purchase), false);
			}
		}
		else if (response == BillingResponseCode.SERVICE_DISCONNECTED
				|| response == BillingResponseCode.NETWORK_ERROR
				|| response == BillingResponseCode.SERVICE_UNAVAILABLE
				|| response == BillingResponseCode.ERROR) {
			// The retry re-runs queryPurchases rather than this callback.
			if (submitRetryRequest(this::queryPurchases, true))
				return;
		} else {
			Log.w(TAG, String.format("onQueryPurchasesResponse: Unexpected response code: %d!", response));
		}
		processExecutionQueue();
	}

	// ConsumeResponseListener implementation
	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		int response = billingResult.getResponseCode();
		debugLog(String.format(Locale.ROOT, "onConsumeResponse: responseCode: %d, Purchase token: %s.", response, purchaseToken));

		// The token must have been registered by queueConsumeRequest, and an unknown token is
		// ignored. The entry is removed before any retry, so the retried queueConsumeRequest can
		// register the token again.
		final String productId = pendingPurchaseConsumes.get(purchaseToken);
		if (productId == null) {
			Log.e(TAG, "onConsumeResponse: Purchase token is not registered as pending consume request. Ignoring callback!");
			return;
		}
		pendingPurchaseConsumes.remove(purchaseToken);

		if (billingClient == null) {
			Log.w(TAG, "onConsumeResponse: Billing client destroyed. Ignoring callback!");
			return;
		}

		// A retry is used only for the four transient codes. Any other code, or a retry that is
		// not scheduled, reports the consume as finished, with success only for OK.
		if ((response == BillingResponseCode.SERVICE_DISCONNECTED
				|| response == BillingResponseCode.NETWORK_ERROR
				|| response == BillingResponseCode.SERVICE_UNAVAILABLE
				|| response == BillingResponseCode.ERROR)
				&& submitRetryRequest(() -> queueConsumeRequest(productId, purchaseToken), true)) {
			// Retry has been scheduled
		} else {
			observer.onProductConsumeOrAcknowledgeFinished(productId, purchaseToken, response == BillingResponseCode.OK);
			processExecutionQueue();
		}
	}

	@Override
	protected boolean hasBillingClient() {
		return billingClient != null;
	}

	@Override
	protected void endBillingClientConnection() {
		// Ends the library connection but keeps the client object, unlike destroy, so
		// startBillingClientConnection can connect it again.
		if (billingClient != null)
			billingClient.endConnection();
		super.endBillingClientConnection();
	}

	@Override
	protected boolean isBillingReady() {
		// Requires both a live client and the library's own ready state. A client that is still
		// connecting reports false.
		return billingClient != null && billingClient.isReady();
	}

	@Override
	protected void startBillingClientConnection() {
		if (billingClient != null)
			billingClient.startConnection(this);
	}

	@Override
	protected void billingClientQueryPurchasesAsync(final int productType) {
		// A productType of 2 selects SUBS, and any other value selects INAPP.
		final QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
				.setProductType(productType == 2 ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP)
				.build();
		billingClient.queryPurchasesAsync(params, this);
	}

	@Override
	protected void handleDisconnect() {
		// Details are dropped only when the disconnect comes from CONNECTED, so after
		// reconnecting, purchase requests wait for a fresh query.
		if (internalConnectionState == InternalConnectionState.CONNECTED)
			productDetailsMap = null;
		super.handleDisconnect();
	}

	@Override
	protected void queueConsumeRequest(final String productId, final String purchaseToken) {
		// Only one consume is allowed per purchase token. The token is registered before the
		// request is queued, so a repeat call made before the queue runs is caught and skipped.
		if (pendingPurchaseConsumes.containsKey(purchaseToken)) {
			Log.w(TAG, String.format("queueConsumeRequest: Already has pending consume request for productId '%s' and purchase token: '%s'!", productId, purchaseToken));
			return;
		}

		final ConsumeParams consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(purchaseToken)
				.build();

		pendingPurchaseConsumes.put(purchaseToken, productId);
		submitExecutionQueueRequest(canExecute -> {
			debugLog(String.format(Locale.ROOT, "consumeAsync: productId '%s', purchaseToken: '%s'.", productId, purchaseToken));
			if (!canExecute)
				return ExecutionRequestResult.COMPLETED;

			// The result comes back through onConsumeResponse, which matches it by purchase token.
			billingClient.consumeAsync(consumeParams, this);
			return ExecutionRequestResult.COMPLETED;
		}, false);
	}

	@Override
	protected void queueAcknowledgeRequest(final String productId, final String purchaseToken) {
		if (pendingPurchaseAcknowledges.containsKey(purchaseToken)) {
			Log.w(TAG, String.format("consumeOrAcknowledgePurchaseRequest: Already has pending acknowledge request for productId '%s' and purchase token: '%s'!", productId, purchaseToken));
			return;
		}

		final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchaseToken)
				.build();

		// Registered before queuing, as for consumes, so a duplicate token is rejected at once.
		pendingPurchaseAcknowledges.put(purchaseToken, productId);

		submitExecutionQueueRequest(canExecute -> {
			debugLog(String.format(Locale.ROOT, "acknowledgePurchase: productId '%s', purchaseToken: '%s'.", productId, purchaseToken));

			if (!canExecute)
				return ExecutionRequestResult.COMPLETED;

			// Acknowledge results come to this lambda instead of a class-level listener. It
			// removes the token before any retry, so queueAcknowledgeRequest accepts the token
			// again.
			billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
				final int response = billingResult.getResponseCode();
				debugLog(String.format(Locale.ROOT, "onAcknowledgePurchaseResponse: productId: '%s', responseCode: %d, Purchase token: %s.", productId, response, purchaseToken));

				if (!pendingPurchaseAcknowledges.containsKey(purchaseToken)) {
					Log.e(TAG, String.format("onAcknowledgePurchaseResponse: Purchase token '%s' is not registered as pending acknowledge request. Ignoring callback!", purchaseToken));
					return;
				}
				pendingPurchaseAcknowledges.remove(purchaseToken);

				if (billingClient == null) {
					Log.w(TAG, "onAcknowledgePurchaseResponse: Billing client destroyed. Ignoring callback!");
					return;
				}

				// Reports unless the code is transient and a retry was scheduled. Example:
				// NETWORK_ERROR with a scheduled retry skips the report, while DEVELOPER_ERROR
				// reports the acknowledge as finished with success false.
				if (!(response == BillingResponseCode.SERVICE_DISCONNECTED
						|| response == BillingResponseCode.NETWORK_ERROR
						|| response == BillingResponseCode.SERVICE_UNAVAILABLE
						|| response == BillingResponseCode.ERROR)
						|| !submitRetryRequest(() -> queueAcknowledgeRequest(productId, purchaseToken), true)) {
					observer.onProductConsumeOrAcknowledgeFinished(productId, purchaseToken, response == BillingResponseCode.OK);
					// With debugEnabled, a successful acknowledge also passes the product to
					// debugTryConsumeNonconsumable.
					if (debugEnabled && response == BillingResponseCode.OK)
						debugTryConsumeNonconsumable(productId, purchaseToken);
					processExecutionQueue();
				}
			});
			return ExecutionRequestResult.COMPLETED;
		}, false);
	}

	@Override
	protected void queryProductsDetails() {
		// Skipped after a permanent failure or after destroy. The pendingQueryProductDetails flag
		// allows only one query at a time, until onProductDetailsResponse clears it.
		if (internalConnectionState == InternalConnectionState.PERMANENT_FAILURE || billingClient == null) {
			Log.w(TAG, "queryProductsDetails: No billing client or it's in PERMANENT_FAILURE state!");
			return;
		}
		if (pendingQueryProductDetails)
			return;
		pendingQueryProductDetails = true;

		submitExecutionQueueRequest((canExecute) -> {
			if (!canExecute)
				return ExecutionRequestResult.COMPLETED;
			// All descriptors are queried in one call. Consumable and non-consumable products map
			// to INAPP, and every other product type maps to SUBS.
			final List<QueryProductDetailsParams.Product> products = new ArrayList<>(productsDescriptors.size());
			for (final ProductDescriptor descriptor : productsDescriptors.values()) {
				products.add(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(descriptor.productId)
						.setProductType(descriptor.productType != ProductType.INAPP_CONSUMABLE && descriptor.productType != ProductType.INAPP_NONCONSUMABLE
								? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP)
						.build());
			}

			final QueryProductDetailsParams queryProductDetailsParams =
					QueryProductDetailsParams.newBuilder()
							.setProductList(products)
							.build();

			// The answer arrives in onProductDetailsResponse, which fills productDetailsMap for
			// the purchase requests waiting on it.
			billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
			return ExecutionRequestResult.COMPLETED;
		}, true);
	}
}
