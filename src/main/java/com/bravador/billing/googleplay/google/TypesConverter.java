/*
 * Converts Google Play Billing library objects into the app's own ProductDetailsInfo and
 * PurchaseInfo types by copying their fields. ConvertProductDetails picks either the one-time or
 * the subscription shape of a product. For a subscription it maps each offer through
 * ConvertSubscriptionOfferDetailsInfo, which in turn maps the offer's pricing phases through
 * ConvertPricingPhasesInfo and ConvertPricingPhaseInfo. ConvertPurchase flattens a Purchase,
 * including its optional account identifiers, into one PurchaseInfo. All methods are static and
 * keep no state.
 */
package com.bravador.billing.googleplay.google;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.bravador.billing.ProductDetailsInfo;
import com.bravador.billing.PurchaseInfo;

import java.util.ArrayList;
import java.util.List;

public class TypesConverter {
    public static ProductDetailsInfo ConvertProductDetails(ProductDetails inProductDetails)
    {
        // A one-time offer takes priority: when the library reports one, the product is built as a
        // one-time product and any subscription offers are not read.
        ProductDetails.OneTimePurchaseOfferDetails inOneTimePurchaseOfferDetails = inProductDetails.getOneTimePurchaseOfferDetails();
        if (inOneTimePurchaseOfferDetails != null)
        {
            // Prices are copied unchanged: the formatted string for display, the amount in micros
            // (millionths of the currency unit, so 1990000 means 1.99) and the currency code.
            final ProductDetailsInfo.OneTimePurchaseOfferDetailsInfo oneTimePurchaseOfferDetailsInfo =
                    new ProductDetailsInfo.OneTimePurchaseOfferDetailsInfo(inOneTimePurchaseOfferDetails.getFormattedPrice(),
                            inOneTimePurchaseOfferDetails.getPriceAmountMicros(),
                            inOneTimePurchaseOfferDetails.getPriceCurrencyCode());
            return new ProductDetailsInfo(inProductDetails.getProductId(), inProductDetails.getName(), inProductDetails.getDescription(), inProductDetails.getTitle(), oneTimePurchaseOfferDetailsInfo);
        }
        // Reached only when there is no one-time offer, so this path expects the product to carry
        // a non-null subscription offer list. Each offer is converted in the list's order, and the
        // result list is sized to match.
        final List<ProductDetails.SubscriptionOfferDetails>           inSubscriptionOfferDetails = inProductDetails.getSubscriptionOfferDetails();
        final List<ProductDetailsInfo.SubscriptionOfferDetailsInfo> subscriptionOfferDetailsInfo = new ArrayList<ProductDetailsInfo.SubscriptionOfferDetailsInfo>(inSubscriptionOfferDetails.size());
        for (final ProductDetails.SubscriptionOfferDetails details: inSubscriptionOfferDetails)
        {
            subscriptionOfferDetailsInfo.add(ConvertSubscriptionOfferDetailsInfo(details));
        }
        return new ProductDetailsInfo(inProductDetails.getProductId(), inProductDetails.getName(), inProductDetails.getDescription(), inProductDetails.getTitle(), subscriptionOfferDetailsInfo);
    }

    public static PurchaseInfo ConvertPurchase(Purchase inPurchase)
    {
        final AccountIdentifiers inAccountIdentifiers = inPurchase.getAccountIdentifiers();
        final PurchaseInfo        purchaseInfo = new PurchaseInfo(inPurchase.getProducts(),
                                                                  inPurchase.getQuantity(),
                                                                  inPurchase.getPurchaseState(),
                                                                  inPurchase.getOrderId() != null ? inPurchase.getOrderId() : null,
                                                                  inPurchase.getPurchaseToken(),
                                                                  inPurchase.getOriginalJson(),
                                                                  inPurchase.getSignature(),
                                                                  inPurchase.getPurchaseTime(),
                                                                  inPurchase.getDeveloperPayload(),
                                                                  inAccountIdentifiers != null ? inAccountIdentifiers.getObfuscatedAccountId() : null,
                                                                  inAccountIdentifiers != null ? inAccountIdentifiers.getObfuscatedProfileId() : null,
                                                                  inPurchase.isAcknowledged(),
                                                                  inPurchase.isAutoRenewing());
        return purchaseInfo;
    }

    public static ProductDetailsInfo.SubscriptionOfferDetailsInfo ConvertSubscriptionOfferDetailsInfo(ProductDetails.SubscriptionOfferDetails inSubscriptionOfferDetails)
    {
        // The offer tags are copied into a new ArrayList, so the result does not hold the list
        // object returned by the library. The offer's pricing phases are converted through
        // ConvertPricingPhasesInfo.
        return new ProductDetailsInfo.SubscriptionOfferDetailsInfo(inSubscriptionOfferDetails.getBasePlanId(),
                inSubscriptionOfferDetails.getOfferId(),
                inSubscriptionOfferDetails.getOfferToken(),
                new ArrayList<>(inSubscriptionOfferDetails.getOfferTags()),
                ConvertPricingPhasesInfo(inSubscriptionOfferDetails.getPricingPhases()));
    }

    public static ProductDetailsInfo.PricingPhasesInfo ConvertPricingPhasesInfo(ProductDetails.PricingPhases inPricingPhases)
    {
        // Phases keep their order, for example a trial phase followed by the recurring phase. An
        // empty phase list yields a PricingPhasesInfo with an empty list.
        final List<ProductDetails.PricingPhase>     inPricingPhaseList = inPricingPhases.getPricingPhaseList();
        final List<ProductDetailsInfo.PricingPhaseInfo> pricingPhaseInfoList = new ArrayList<>(inPricingPhaseList.size());
        for (final ProductDetails.PricingPhase pricingPhase: inPricingPhaseList)
        {
            pricingPhaseInfoList.add(ConvertPricingPhaseInfo(pricingPhase));
        }
        return new ProductDetailsInfo.PricingPhasesInfo(pricingPhaseInfoList);
    }

    public static ProductDetailsInfo.PricingPhaseInfo ConvertPricingPhaseInfo(ProductDetails.PricingPhase inPricingPhase)
    {
        // Copies each phase field one to one, including the billing cycle count, the billing
        // period string (an ISO 8601 duration such as P1M) and the recurrence mode as the
        // library's int constant.
        return new ProductDetailsInfo.PricingPhaseInfo(inPricingPhase.getBillingCycleCount(),
                inPricingPhase.getBillingPeriod(),
                inPricingPhase.getFormattedPrice(),
                inPricingPhase.getPriceAmountMicros(),
                inPricingPhase.getPriceCurrencyCode(),
                inPricingPhase.getRecurrenceMode());
    }

}
