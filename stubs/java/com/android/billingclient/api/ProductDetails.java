/*
 * Stand-in for the Play Billing Library (a billing service), see BillingClient: a product's
 * details read from the JSON that Play sends for it.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {
    private final JSONObject json;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    public ProductDetails(String jsonString) throws JSONException {
        json = new JSONObject(jsonString);
        JSONObject oneTime = json.optJSONObject("oneTimePurchaseOfferDetails");
        oneTimePurchaseOfferDetails = oneTime != null ? new OneTimePurchaseOfferDetails(oneTime) : null;
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers != null) {
            subscriptionOfferDetails = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) {
                subscriptionOfferDetails.add(new SubscriptionOfferDetails(offers.getJSONObject(i)));
            }
        } else {
            subscriptionOfferDetails = null;
        }
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject json;

        OneTimePurchaseOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject json;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(JSONObject json) throws JSONException {
            this.json = json;
            this.pricingPhases = new PricingPhases(json.optJSONArray("pricingPhases"));
        }

        public String getBasePlanId() {
            return json.optString("basePlanId");
        }

        public String getOfferId() {
            return json.optString("offerId", null);
        }

        public String getOfferToken() {
            return json.optString("offerIdToken");
        }

        public List<String> getOfferTags() {
            List<String> tags = new ArrayList<>();
            JSONArray array = json.optJSONArray("offerTags");
            for (int i = 0; array != null && i < array.length(); i++) {
                tags.add(array.optString(i));
            }
            return tags;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        PricingPhases(JSONArray phases) throws JSONException {
            for (int i = 0; phases != null && i < phases.length(); i++) {
                pricingPhaseList.add(new PricingPhase(phases.getJSONObject(i)));
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final JSONObject json;

        PricingPhase(JSONObject json) {
            this.json = json;
        }

        public int getBillingCycleCount() {
            return json.optInt("billingCycleCount");
        }

        public String getBillingPeriod() {
            return json.optString("billingPeriod");
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }

        public int getRecurrenceMode() {
            return json.optInt("recurrenceMode");
        }
    }
}
