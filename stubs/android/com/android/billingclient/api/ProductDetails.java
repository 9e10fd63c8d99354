// Stand-in for Google Play Billing Library 8 (not served by Maven Central):
// a product of the store's catalogue, with one price (one-time, or the first phase of one offer
// for a subscription).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public ProductDetails(String productId, String productType, String title, String description,
            long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails()) : null;
    }

    private String formattedPrice() {
        // Gives the currency code and two decimals, so 2_990_000 micros in EUR reads "EUR 2.99";
        // Play returns its own localized string.
        return String.format(Locale.US, "%s %.2f", priceCurrencyCode, priceAmountMicros / 1e6);
    }

    /** The same price getters as a pricing phase. */
    public class OneTimePurchaseOfferDetails extends PricingPhase {
    }

    public class SubscriptionOfferDetails {
        public String getOfferId() {
            return null;
        }

        public List<String> getOfferTags() {
            return Collections.emptyList();
        }

        /**
         * The offer token and base plan id are made from the product id, where Play supplies its
         * own values.
         */
        public String getOfferToken() {
            return "offer:" + productId;
        }

        public String getBasePlanId() {
            return productId + "-base";
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(new PricingPhase());
        }
    }

    public class PricingPhase {
        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice();
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
