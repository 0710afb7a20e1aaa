/*
 * Holds one purchase's JSON text unchanged, together with its signature, and reads the sku and
 * purchase token from it once at construction. toJson wraps the item type, the JSON text and the
 * signature into a single JSON object.
 */
package com.cyralix.iap.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store answers it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = originalJson;
        mSignature = signature;
        JSONObject o = new JSONObject(originalJson);
        // A missing productId or purchaseToken does not throw; only text that fails to parse as
        // JSON does.
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String toJson() throws JSONException {
        return new JSONObject().put("itemType", mItemType).put("originalJson", mOriginalJson)
                .put("signature", mSignature).toString();
    }
}
