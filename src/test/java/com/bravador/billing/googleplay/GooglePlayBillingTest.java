/*
 * Runs GooglePlayBilling against PlayStoreStandIn and records every BillingObserver callback as
 * one short string in events, so each test can assert the exact order of what the observer heard.
 * Purchases are signed with an RSA key pair made once for the class, and its public half is handed
 * to the billing object, so a test can build purchases that pass or fail Security.verifyPurchase.
 * Billing callbacks arrive on the main looper, so tests drain it with idle before asserting. The
 * store's products and purchases are static and are cleared after each test.
 */
package com.bravador.billing.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.bravador.billing.BillingObserver;
import com.bravador.billing.ProductDescriptor;
import com.bravador.billing.ProductDetailsInfo;
import com.bravador.billing.PurchaseInfo;
import com.bravador.billing.Security;
import com.bravador.billing.googleplay.google.GooglePlayBilling;
import com.bravador.billing.googleplay.google.TypesConverter;
import com.bravador.dinhunter.device.DeviceRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(DeviceRunner.class)
public class GooglePlayBillingTest {
    /**
     * Made once when the class loads: the public key goes to GooglePlayBilling and to Security,
     * and the private key is used only by sign.
     */
    private static final KeyPair keys = newKeys();
    /**
     * NO_WRAP gives a single-line string, which Security reads back with Base64.DEFAULT.
     */
    private static final String PUBLIC_KEY = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

    /**
     * Each callback appends one line, for example a purchase with token good becomes "purchase
     * good", so whole sequences can be compared with List.of.
     */
    private final List<String> events = new ArrayList<>();
    private final BillingObserver observer = new BillingObserver() {
        public void onProductDetailsReceived(List<ProductDetailsInfo> details) {
            events.add("details " + details.size());
        }

        public void onProductPurchaseUpdated(PurchaseInfo purchase) {
            events.add("purchase " + purchase.purchaseToken);
        }

        public void onPurchaseCanceled() {
            events.add("canceled");
        }

        public void onPurchaseFailed(int error) {
            events.add("failed " + error);
        }

        public void onProductConsumeOrAcknowledgeFinished(String productId, String purchaseToken, boolean success) {
            events.add("finished " + purchaseToken + " " + success);
        }

        public void onExecutionException(Throwable e) {
            events.add("exception");
        }
    };

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // A static field initialiser cannot throw a checked exception, so a missing RSA
            // generator becomes an error that fails the class.
            throw new AssertionError(e);
        }
    }

    /**
     * Uses the same algorithm and UTF-8 encoding that Security.verifyPurchase checks, so the
     * result verifies only against exactly this string.
     */
    private static String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /**
     * Minimal purchase JSON whose orderId is derived from the token, so "t" gives "order-t"; a
     * purchaseState of 0 is read as PURCHASED, as typesConverterKeepsOffersInOrder shows.
     */
    private static String json(String id, String token) {
        return "{\"orderId\":\"order-" + token + "\",\"productId\":\"" + id + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
    }

    /**
     * The signature covers exactly the JSON given to Purchase, so the purchase verifies; compare
     * the purchase in paidPurchasesAreVerifiedBeforeTheObserverHearsOfThem whose signature was
     * made over other data.
     */
    private static Purchase signed(String id, String token) throws Exception {
        return new Purchase(json(id, token), sign(json(id, token)));
    }

    /**
     * An inapp product with a one-time price of 1000000 micros, that is 1 USD, matching its
     * formattedPrice.
     */
    private static ProductDetails product(String id, String type) throws Exception {
        return new ProductDetails("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\","
                + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$1\",\"priceAmountMicros\":1000000,\"priceCurrencyCode\":\"USD\"}}");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private GooglePlayBilling billing() throws Exception {
        // Only gold and pro are in the store, while bronze is declared to GooglePlayBilling but
        // missing, which is why setup reports "details 2" for three descriptors.
        PlayStoreStandIn.addProduct(product("gold", "inapp"));
        PlayStoreStandIn.addProduct(product("pro", "inapp"));
        GooglePlayBilling billing = new GooglePlayBilling(Robolectric.buildActivity(android.app.Activity.class).setup().get(), PUBLIC_KEY,
                new ProductDescriptor[]{new ProductDescriptor("gold", 0, false), new ProductDescriptor("pro", 1, false),
                        new ProductDescriptor("bronze", 0, false)}, observer);
        // The connection and the product query finish on the main looper, so events already holds
        // the setup callbacks when this returns.
        idle();
        return billing;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void emptyStore() {
        // Without this, products and purchases added in one test would still be there in the next.
        PlayStoreStandIn.clear();
    }

    @Test
    public void securityVerifiesPlaySignatures() throws Exception {
        String data = json("gold", "t");
        assertTrue(Security.verifyPurchase(PUBLIC_KEY, data, sign(data)));
        // The original signature over changed data must fail, as must a signature that is not
        // Base64, empty data, an empty key or a null signature.
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, data.replace("gold", "pro"), sign(data)));
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, data, "not a signature"));
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, "", sign(data)));
        assertFalse(Security.verifyPurchase("", data, sign(data)));
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, data, null));
        try {
            // A key string that cannot become an X.509 RSA key must throw IOException instead of
            // returning false, whether decoding fails or the decoded bytes are no key spec.
            Security.verifyPurchase("YOUR_GOOGLE_PLAY_LICENSE_KEY", data, sign(data));
            throw new AssertionError("an unreadable key must throw");
        } catch (IOException expected) {
        }
        try {
            // Three bytes decode as Base64 but are no valid key spec, so this failure comes from
            // KeyFactory and not from the decoder.
            Security.verifyPurchase(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), data, sign(data));
            throw new AssertionError("an unreadable key must throw");
        } catch (IOException expected) {
        }
    }

    @Test
    public void paidPurchasesAreVerifiedBeforeTheObserverHearsOfThem() throws Exception {
        GooglePlayBilling billing = billing();
        assertEquals(List.of("details 2"), events);

        // payNextFlowWith decides how the next purchase flow ends; without it a flow ends
        // canceled, as purchaseRequestRules shows.
        PlayStoreStandIn.payNextFlowWith(signed("gold", "good"));
        billing.purchaseItemRequest("gold");
        idle();
        // The data names pro but the signature was made over gold's JSON, so verification fails
        // and the observer hears "failed 5" and never sees the purchase.
        PlayStoreStandIn.payNextFlowWith(new Purchase(json("pro", "bad"), sign(json("gold", "bad"))));
        billing.purchaseItemRequest("pro");
        idle();
        assertEquals(List.of("details 2", "purchase good", "failed 5"), events);
    }

    @Test
    public void purchaseRequestRules() throws Exception {
        GooglePlayBilling billing = billing();
        events.clear();
        // An id that is not among the descriptors fails at once with 2, without starting a flow.
        billing.purchaseItemRequest("unknown");
        // One flow at a time for a product
        billing.purchaseItemRequest("gold");
        // The repeated request adds no event while the first flow is open, and that one flow ends
        // canceled because no payment was queued.
        billing.purchaseItemRequest("gold");
        idle();
        assertEquals(List.of("failed 2", "canceled"), events);

        // After a cancel the product can be bought again
        billing.purchaseItemRequest("gold");
        idle();
        assertEquals(List.of("failed 2", "canceled", "canceled"), events);

        // A known product the store lacks fails, and so does the next request for it
        billing.purchaseItemRequest("bronze");
        idle();
        // A failed request leaves no flow open, so this second request is answered on its own
        // instead of being swallowed like the repeated gold request.
        billing.purchaseItemRequest("bronze");
        idle();
        assertEquals(List.of("failed 2", "canceled", "canceled", "failed 2", "failed 2"), events);
        events.clear();

        // A permanent failure of the service
        billing.onBillingSetupFinished(result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
        assertFalse(billing.isBillingSupported());
        billing.purchaseItemRequest("gold");
        billing.consumeOrAcknowledgePurchaseRequest("gold", "t");
        // Both calls are answered at once without idle: the purchase with "failed 1" and the
        // consume with success false.
        assertEquals(List.of("failed 1", "finished t false"), events);
    }

    @Test
    public void consumablesAreConsumedOthersAcknowledgedAndDuplicatesDropped() throws Exception {
        PlayStoreStandIn.addPurchase(signed("gold", "g"));
        Purchase pro = signed("pro", "p");
        PlayStoreStandIn.addPurchase(pro);
        GooglePlayBilling billing = billing();
        // Purchases the store already holds are reported during setup, before the product details
        // arrive.
        assertEquals(List.of("purchase g", "purchase p", "details 2"), events);
        // The same purchases again are not news
        billing.queryPurchasesRequest();
        idle();
        // Still three events, because purchases that were already reported are not sent to the
        // observer again.
        assertEquals(3, events.size());

        billing.consumeOrAcknowledgePurchaseRequest("gold", "g");
        billing.consumeOrAcknowledgePurchaseRequest("pro", "p");
        // silver is not a declared product, so it finishes false at once, which is why it comes
        // before the two store calls that need the looper.
        billing.consumeOrAcknowledgePurchaseRequest("silver", "s");
        idle();
        assertEquals(List.of("finished s false", "finished g true", "finished p true"), events.subList(3, 6));
        assertTrue(pro.isAcknowledged());
        billing.queryPurchasesRequest();
        idle();
        // The acknowledged purchase changed, the consumed one is gone
        assertEquals(List.of("purchase p"), events.subList(6, events.size()));
    }

    @Test
    public void transientErrorsAreRetriedAndDisconnectsReconnect() throws Exception {
        GooglePlayBilling billing = billing();
        events.clear();
        PlayStoreStandIn.addPurchase(signed("gold", "g"));
        // A NETWORK_ERROR response delivered by hand reports nothing and schedules a retry; the
        // purchase added just before is found only by that retry.
        billing.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.NETWORK_ERROR), Collections.emptyList());
        idle();
        assertEquals(List.of(), events);
        // Advancing the clock by two seconds runs the delayed retry, which now reads g from the
        // store.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("purchase g"), events);

        // After a disconnect, the next purchase request reconnects first, which reads the product
        // details again, and only then opens its flow.
        billing.onBillingServiceDisconnected();
        billing.purchaseItemRequest("gold");
        idle();
        // Reconnected, details read again, and the flow went on
        assertEquals(List.of("purchase g", "details 2", "canceled"), events);
        assertTrue(billing.isBillingSupported());
    }

    @Test
    public void typesConverterKeepsOffersInOrder() throws Exception {
        ProductDetails subscription = new ProductDetails("{\"productId\":\"club\",\"type\":\"subs\",\"subscriptionOfferDetails\":["
                + "{\"basePlanId\":\"monthly\",\"offerIdToken\":\"tok\",\"offerTags\":[\"a\",\"b\"],\"pricingPhases\":["
                + "{\"billingPeriod\":\"P1W\",\"formattedPrice\":\"Free\",\"priceAmountMicros\":0,\"billingCycleCount\":1,\"recurrenceMode\":2},"
                + "{\"billingPeriod\":\"P1M\",\"formattedPrice\":\"$2\",\"priceAmountMicros\":2000000,\"recurrenceMode\":1}]}]}");
        // Pricing phases keep their JSON order: index 0 is the free week and index 1 is the month
        // at 2000000 micros.
        ProductDetailsInfo info = TypesConverter.ConvertProductDetails(subscription);
        assertNull(info.oneTimePurchaseOfferDetails);
        ProductDetailsInfo.SubscriptionOfferDetailsInfo offer = info.subscriptionOfferDetails.get(0);
        assertEquals("monthly", offer.basePlanId);
        assertEquals(List.of("a", "b"), offer.offerTags);
        assertEquals("P1W", offer.pricingPhases.pricingPhaseList.get(0).billingPeriod);
        assertEquals(2000000, offer.pricingPhases.pricingPhaseList.get(1).priceAmountMicros);

        PurchaseInfo purchase = TypesConverter.ConvertPurchase(new Purchase(json("gold", "t"), "sig"));
        assertEquals(List.of("gold"), purchase.products);
        assertEquals(PurchaseInfo.PurchaseState.PURCHASED, purchase.purchaseState);
        assertNull(purchase.obfuscatedAccountId);
        assertNull(purchase.obfuscatedProfileId);
    }
}
