// Stand-in for Google Play Billing Library 8 (not served by Maven Central).
package com.android.billingclient.api;

public class BillingResult {
    private int responseCode;
    private final String debugMessage = "";

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public static class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        /**
         * Each build returns the same object; Play Billing's builder makes a new one.
         */
        public BillingResult build() {
            return result;
        }
    }
}
