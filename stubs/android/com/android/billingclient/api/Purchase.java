// Stand-in for Google Play Billing Library 8 (not served by Maven Central):
// a purchase read from its purchase data, JSON with orderId, packageName, productId, purchaseTime,
// purchaseState (0 purchased, 2 pending), purchaseToken and acknowledged.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final JSONObject data;
    private boolean acknowledged;

    /**
     * The signature is ignored here; Play's Purchase keeps it for getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.data = new JSONObject(jsonPurchaseInfo);
        this.acknowledged = data.optBoolean("acknowledged");
    }

    public List<String> getProducts() {
        return Collections.singletonList(data.optString("productId"));
    }

    public int getPurchaseState() {
        switch (data.optInt("purchaseState", -1)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 2:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public String getOrderId() {
        return data.optString("orderId", null);
    }

    public String getPackageName() {
        return data.optString("packageName");
    }

    public String getPurchaseToken() {
        return data.optString("purchaseToken");
    }

    public long getPurchaseTime() {
        return data.optLong("purchaseTime");
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Sets the flag in place; Play's Purchase has no such method and takes the flag only from its
     * JSON.
     */
    void acknowledge() {
        acknowledged = true;
    }

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
