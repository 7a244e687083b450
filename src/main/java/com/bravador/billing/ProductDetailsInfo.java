package com.bravador.billing;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * ProductDetailsInfo represents the pack of info about product
 */
public final class ProductDetailsInfo {
    /**
     * The description recurrence mode set. See {@link RecurrenceMode}
     */
    @IntDef({
            // Modes start at 1, so 0, the default for an unset int, is not a valid mode.
            // FINITE_RECURRING is the only mode that is read together with
            // PricingPhaseInfo#billingCycleCount.
            RecurrenceMode.INFINITE_RECURRING,
            RecurrenceMode.FINITE_RECURRING,
            RecurrenceMode.NON_RECURRING
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface RecurrenceMode {
        /**
         * The billing plan payment recurs for infinite
         */
        int INFINITE_RECURRING = 1;
        /**
         * The billing plan payment recurs for a fixed number of billing period set in {@link PricingPhaseInfo#billingCycleCount}
         */
        int FINITE_RECURRING = 2;
        /**
         * The billing plan payment is a one time charge that does not repeat.
         */
        int NON_RECURRING = 3;
    }

    /**
     * The id of the product
     */
    public final String productId;
    /**
     * The name of the product. Deprecated.
     */
    public final String name;
    /**
     * The description of the product. Deprecated.
     */
    public final String description;
    /**
     * The title of product. Deprecated.
     */
    public final String title;
    /**
     * The one time purchase offer details if this pack relates to in-app product
     */
    public final OneTimePurchaseOfferDetailsInfo oneTimePurchaseOfferDetails;
    /**
     * List of {@link SubscriptionOfferDetailsInfo}. Only for subs products.
     */
    public final List<SubscriptionOfferDetailsInfo> subscriptionOfferDetails;

    /**
     * Constructor for in-app products
     *
     * @param productId                  The id of the product.
     * @param name                       The name of the product. Deprecated.
     * @param description                The description of the product. Deprecated.
     * @param title                      The title of product. Deprecated.
     * @param oneTimePurchaseOfferDetails The one time purchase offer details if this pack relates to in-app product
     */
    public ProductDetailsInfo(String productId,
                              String name,
                              String description,
                              String title,
                              OneTimePurchaseOfferDetailsInfo oneTimePurchaseOfferDetails) {
        this.productId = productId;
        this.name = name;
        this.description = description;
        this.title = title;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
        // Each constructor sets exactly one of the two offer fields and leaves the other null. If
        // the caller passes null details, both are null. A bare null literal as the last argument
        // matches both constructors and will not compile without a cast.
        this.subscriptionOfferDetails = null;
    }

    /**
     * Constructor for subscription products
     *
     * @param productId                  The id of the product.
     * @param name                       The name of the product. Deprecated.
     * @param description                The description of the product. Deprecated.
     * @param title                      The title of product. Deprecated.
     * @param subscriptionOfferDetails List of {@link SubscriptionOfferDetailsInfo}. Only for subs products.
     */
    public ProductDetailsInfo(String productId,
                              String name,
                              String description,
                              String title,
                              List<SubscriptionOfferDetailsInfo> subscriptionOfferDetails) {
        this.productId = productId;
        this.name = name;
        this.description = description;
        this.title = title;
        this.oneTimePurchaseOfferDetails = null;
        // This mirrors the in-app constructor, so a non-null subscriptionOfferDetails marks a
        // subscription product. The list is stored as passed and not copied, so later changes by
        // the caller show through.
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    /**
     * OneTimePurchaseOfferDetailsInfo represents the offer details, that relates to one time purchase (in-app product)
     */
    public static final class OneTimePurchaseOfferDetailsInfo {
        /**
         * Formatted product price of an item
         */
        public final String formattedPrice;
        /**
         * Price of an item in micro-units, where 1,000,000 micro-units equal one unit of the currency.
         */
        public final long priceAmountMicros;
        /**
         * The ISO 4217 currency code for the product price.
         */
        public final String priceCurrencyCode;

        /**
         * Constructor for OneTimePurchaseOfferDetailsInfo
         *
         * @param formattedPrice     formatted product price of an item
         * @param priceAmountMicros  price of an item in micro-units, where 1,000,000 micro-units equal one unit of the currency
         * @param priceCurrencyCode  the ISO 4217 currency code for the product price
         */
        public OneTimePurchaseOfferDetailsInfo(String formattedPrice,
                                               long priceAmountMicros,
                                               String priceCurrencyCode) {
            // The price is a whole number of micro-units; divide by 1,000,000 for currency units.
            // For example, 1,990,000 micros is 1.99 in priceCurrencyCode. A long keeps this exact,
            // where a float could round it.
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }

    /**
     * SubscriptionOfferDetailsInfo represents subscription offer
     */
    public static final class SubscriptionOfferDetailsInfo {
        /**
         * The id of specific base plan inside subscription product
         */
        public final String basePlanId;
        /**
         * The id of specific offer of base plan. Value is "" if it relates to base plan.
         */
        public final String offerId;
        /**
         * The token of specific offer to using during purchase procedure.
         */
        public final String offerToken;
        /**
         * List of specific offer tags
         */
        public final List<String> offerTags;
        /**
         * The set of different pricing phases inside specific offer
         */
        public final PricingPhasesInfo pricingPhases;

        /**
         * Constructor for SubscriptionOfferDetails
         *
         * @param basePlanId     the id of specific base plan inside subscription product
         * @param offerId        the id of specific offer of base plan. Value is "" if it relates to base plan.
         * @param offerToken     the token of specific offer to using during purchase procedure.
         * @param offerTags      list of specific offer tags
         * @param pricingPhases  the set of different pricing phases inside specific offer
         */
        public SubscriptionOfferDetailsInfo(String basePlanId,
                                            String offerId,
                                            String offerToken,
                                            List<String> offerTags,
                                            PricingPhasesInfo pricingPhases) {
            // offerTags is kept as the same list object the caller passed. It is not copied,
            // unlike PurchaseInfo#products.
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.offerTags = offerTags;
            this.pricingPhases = pricingPhases;
        }
    }

    /**
     * PricingPhasesInfo represents the set of different pricing phases inside specific offer
     */
    public static final class PricingPhasesInfo {
        /**
         * List of {@link PricingPhaseInfo}
         */
        public final List<PricingPhaseInfo> pricingPhaseList;

        /**
         * Constructor for PricingPhasesInfo
         *
         * @param pricingPhaseList the list of {@link PricingPhaseInfo}
         */
        public PricingPhasesInfo(List<PricingPhaseInfo> pricingPhaseList) {
            // The list is stored by reference, so any later change by the caller changes this
            // object too.
            this.pricingPhaseList = pricingPhaseList;
        }
    }

    /**
     * PricingPhaseInfo represents the one pricing phase inside subscription offer
     */
    public static final class PricingPhaseInfo {
        /**
         * The number of cycles for which the billing period applies.
         */
        public final int billingCycleCount;
        /**
         * The billing period for which the product will be charged for this phase
         */
        public final String billingPeriod;
        /**
         * The formatted (i.e. localized) product price in the preferred currency of the user, with the currency symbol included
         */
        public final String formattedPrice;
        /**
         * The price of the pricing phase in micro-units of the ISO 4217 currency code that's specified on priceCurrencyCode field
         */
        public final long priceAmountMicros;
        /**
         * The ISO 4217 currency code of the price of the pricing phase
         */
        public final String priceCurrencyCode;
        /**
         * The more detailed explanation of pricing phase. See {@link RecurrenceMode}
         */
        public final int recurrenceMode;

        /**
         * Constructor for PricingPhaseInfo
         *
         * @param billingCycleCount  the number of cycles for which the billing period applies
         * @param billingPeriod      the billing period for which the product will be charged for this phase
         * @param formattedPrice     the formatted (i.e. localized) product price in the preferred currency of the user, with the currency symbol included
         * @param priceAmountMicros  the price of the pricing phase in micro-units of the ISO 4217 currency code that's specified on priceCurrencyCode field
         * @param priceCurrencyCode  the ISO 4217 currency code of the price of the pricing phase
         * @param recurrenceMode     the more detailed explanation of pricing phase
         */
        public PricingPhaseInfo(int billingCycleCount,
                                String billingPeriod,
                                String formattedPrice,
                                long priceAmountMicros,
                                String priceCurrencyCode,
                                @RecurrenceMode int recurrenceMode) {
            // billingCycleCount is only meaningful with FINITE_RECURRING. For example, 3 cycles of
            // a one-month billingPeriod means three charges of priceAmountMicros each.
            // recurrenceMode is checked by lint only here at the parameter; the field itself is a
            // plain int.
            this.billingCycleCount = billingCycleCount;
            this.billingPeriod = billingPeriod;
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.recurrenceMode = recurrenceMode;
        }
    }
}
