/*
 * Parses the purchase JSON once, at construction, and throws JSONException if it will not parse.
 * It keeps the raw text and the signature unchanged for checking elsewhere, and extracts the SKU
 * and the token that consuming needs.
 */
package com.obrotor.miracleland.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service describes it in its purchase JSON.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // optString gives a default rather than throwing, so JSON missing productId or
        // purchaseToken still makes a Purchase.
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getToken() {
        return mToken;
    }
}
