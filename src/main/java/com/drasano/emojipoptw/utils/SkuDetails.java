package com.drasano.emojipoptw.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one SKU, parsed from an entry of the billing service's DETAILS_LIST.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mCurrency;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mCurrency = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    /** The formatted price, e.g. "NT$30". */
    public String getPrice() {
        return mPrice;
    }

    /** ISO 4217 currency code of the price, e.g. "TWD". */
    public String getCurrency() {
        return mCurrency;
    }
}
