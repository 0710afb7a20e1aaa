package com.cyralix.iap.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the store answers them in JSON.
 */
public class SkuDetails {
    private final String mJson;
    private final String mSku;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        mSku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return mJson;
    }
}
