/*
 * Tests PurchaseManager end to end against the Play Billing stubs. Each test fills
 * PlayStoreStandIn with products, owned purchases or one paid flow, then calls the manager, runs
 * pending work with settle() and checks the native calls that AppTest recorded. product() and
 * purchase() build the billing objects from JSON strings, so the manager reads them through the
 * same getters it uses in the app. The last test feeds PurchaseInfo and ProductDetailsInfo objects
 * straight into the manager's callbacks, to check in what order and on which thread purchases and
 * their details are reported.
 */
package com.bravador.dinhunter.managers.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.bravador.billing.ProductDetailsInfo;
import com.bravador.billing.PurchaseInfo;
import com.bravador.dinhunter.AppTest;
import com.bravador.dinhunter.R;
import com.bravador.dinhunter.start.AppStart;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class PurchaseManagerTest extends AppTest {

    /**
     * Name, title and description are all derived from the id, and the one-time offer is 1990000
     * micros; the native report shows it as "$1.99" and "USD", with priceAmountMicros on a further
     * line.
     */
    static ProductDetails product(String id, String type) throws Exception {
        return new ProductDetails("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"name\":\"" + id + " name\","
                + "\"title\":\"" + id + " title\",\"description\":\"" + id + " description\","
                + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$1.99\",\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\"}}");
    }

    /**
     * The token also names the order ("order-" + token), while purchaseTime 1000 and quantity 1
     * are fixed; a playState of 0 here arrives in the native report as purchaseState 1.
     */
    static Purchase purchase(String id, String token, int playState, String signature) throws Exception {
        return new Purchase("{\"orderId\":\"order-" + token + "\",\"productId\":\"" + id + "\",\"purchaseTime\":1000,"
                + "\"purchaseState\":" + playState + ",\"purchaseToken\":\"" + token + "\",\"quantity\":1}", signature);
    }

    /**
     * PlayStoreStandIn keeps its maps in static fields, so without this a product, purchase or
     * queued payment from one test would still be there in the next.
     */
    @After
    public void emptyStore() {
        PlayStoreStandIn.clear();
    }

    /**
     * Only gold and pro are offered, so these are the only products whose details can come back to
     * the manager.
     */
    private PurchaseManager initialized() throws Exception {
        PlayStoreStandIn.addProduct(product("gold", "inapp"));
        PlayStoreStandIn.addProduct(product("pro", "inapp"));
        PurchaseManager purchases = manager(PurchaseManager.class);
        purchases.initializePurchases(new ProductDescriptor[]{
                new ProductDescriptor("gold", 0, true),
                new ProductDescriptor("pro", 1, false)});
        settle();
        return purchases;
    }

    @Test
    public void purchaseFlowReachesNative() throws Exception {
        PurchaseManager purchases = initialized();
        assertNative("nativeOnProductDetailsReceived(\"gold\", \"gold name\", \"gold description\", \"gold title\", \"$1.99\", \"USD\")",
                "  priceAmountMicros: 1990000");

        // Unpaid: the user cancels
        purchases.purchaseProduct("gold");
        settle();
        assertNative("nativeOnPurchaseCanceled(\"gold\")");

        // Queues one paid flow for gold; the payment is used up by the next gold flow, after which
        // a gold flow would be canceled again.
        PlayStoreStandIn.payNextFlowWith(purchase("gold", "t1", 0, "unsigned"));
        purchases.setAccountIdentifiers("account", "profile");
        purchases.purchaseProduct("gold");
        settle();
        assertNative("nativeOnProductPurchaseUpdated(\"gold\", \"order-t1\", \"t1\"",
                "  quantity: 1, purchaseState: 1, purchaseTime: 1000, isAcknowledged: false");

        // The stub answers OK to either a consume or an acknowledge here, because the paid flow
        // put t1 among the owned purchases.
        purchases.consumeOrAcknowledgePurchaseRequest("gold", "t1");
        settle();
        assertNative("nativeOnProductConsumeOrAcknowledgeFinished(\"gold\", \"t1\")", "  isSuccess: true");

        // Restore finds what the user owns
        PlayStoreStandIn.addPurchase(purchase("gold", "t2", 0, "unsigned"));
        purchases.restorePurchases();
        settle();
        assertTrue(nativeLines().stream().anyMatch(line -> line.startsWith("nativeOnProductPurchaseUpdated(\"gold\", \"order-t2\"")));
    }

    @Test
    public void purchaseThatNeedsVerificationFailsWithThePlaceholderKey() throws Exception {
        // Unlike gold's "unsigned" purchase, this one is rejected with errorCode 5 and is never
        // reported as updated.
        PurchaseManager purchases = initialized();
        PlayStoreStandIn.payNextFlowWith(purchase("pro", "t3", 0, "c2lnbmF0dXJl"));
        purchases.purchaseProduct("pro");
        settle();
        assertNative("nativeOnPurchaseFailed(\"pro\")", "  errorCode: 5");
        assertFalse(nativeLines().stream().anyMatch(line -> line.startsWith("nativeOnProductPurchaseUpdated(\"pro\"")));

        // An id the store does not offer fails with errorCode 2, which keeps it apart from the
        // verification failure's 5.
        purchases.purchaseProduct("unknown");
        settle();
        assertNative("nativeOnPurchaseFailed(\"unknown\")", "  errorCode: 2");
    }

    @Test
    public void purchasesBeforeInitializationAreNotSupported() throws Exception {
        // Without initializePurchases a purchase is refused twice over: the purchasesNotSupported
        // toast is shown, and native gets errorCode 0.
        PurchaseManager purchases = manager(PurchaseManager.class);
        purchases.purchaseProduct("gold");
        settle();
        assertEquals(activity.getString(R.string.purchasesNotSupported), ShadowToast.getTextOfLatestToast());
        assertNative("nativeOnPurchaseFailed(\"gold\")", "  errorCode: 0");
    }

    @Test
    public void purchasesWaitForTheirProductDetails() throws Exception {
        PurchaseManager purchases = initialized();
        // silver and copper differ in the third argument, 1 against 2; the test shows that with 2
        // (pending) the update is reported at once, while with 1 it waits for the product's
        // details.
        PurchaseInfo silver = new PurchaseInfo(List.of("silver"), 1, 1, "order-s", "ts", "{}", "sig", 5, "", null, null, false, false);
        purchases.onProductPurchaseUpdated(silver);
        // A newer update of the same purchase replaces the queued one
        purchases.onProductPurchaseUpdated(silver);
        settle();
        // silver has no product details yet, so both of its updates are held back.
        assertFalse(nativeLines().stream().anyMatch(line -> line.startsWith("nativeOnProductPurchaseUpdated(\"silver\"")));

        // Pending purchases are told at once
        purchases.onProductPurchaseUpdated(new PurchaseInfo(List.of("copper"), 1, 2, "order-c", "tc", "{}", "sig", 5, "", null, null, false, false));
        settle();
        assertTrue(nativeLines().stream().anyMatch(line -> line.startsWith("nativeOnProductPurchaseUpdated(\"copper\"")));

        // Details for silver release the held update, and exactly one report follows, so the
        // second update replaced the first instead of being queued beside it.
        purchases.onProductDetailsReceived(List.of(new ProductDetailsInfo("silver", "n", "d", "t",
                new ProductDetailsInfo.OneTimePurchaseOfferDetailsInfo("$1", 1000000, "USD"))));
        settle();
        assertEquals(1, nativeLines().stream().filter(line -> line.startsWith("nativeOnProductPurchaseUpdated(\"silver\"")).count());
        // Reported on the render thread, as every other report to native
        Thread[] renderThread = new Thread[1];
        // onRenderThread blocks until the work has run, so renderThread[0] is set before the
        // comparison.
        AppStart.onRenderThread(activity.mGLView, () -> renderThread[0] = Thread.currentThread());
        assertEquals(renderThread[0], nativeThread("nativeOnProductPurchaseUpdated(\"silver\""));
    }
}
