// Stands in for Google Play's billing service: a local catalogue, owned purchases and a buy screen that pays only when a test says so.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Billing service (API version 3, "inapp") with the shop's SKUs priced in TWD. A buy is pending
 * from getBuyIntent until answerBuy(), which the host calls in place of the store's buy screen.
 */
public class InAppBillingStandIn extends IInAppBillingService.Stub {
    private static final String[] ROWS = {
            "reveal_10 reveal_30 reveal_80 reveal_200 reveal_500",
            "skip_5 skip_15 skip_40 skip_100 skip_250",
            "remove_10 remove_30 remove_80 remove_200"};
    private static final String[] PRICES = {"NT$30", "NT$90", "NT$170", "NT$330", "NT$670"};
    private static volatile boolean sPaying;

    private final Context mContext;
    private final Map<String, String> mCatalogue = new LinkedHashMap<>();
    /** Owned purchase data by SKU. */
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<>();
    private String mPendingSku, mPendingPayload, mPendingPackage;
    private int mOrders;

    public InAppBillingStandIn(Context context) {
        mContext = context;
        for (String row : ROWS) {
            String[] skus = row.split(" ");
            for (int i = 0; i < skus.length; i++) {
                mCatalogue.put(skus[i], PRICES[i]);
            }
        }
    }

    /** Makes answerBuy() pay (true) or cancel (false, the default). Only tests call this. */
    public static void setPaying(boolean paying) {
        sPaying = paying;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API version 3 with the inapp type is supported; Google Play also accepts subs.
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String price = mCatalogue.get(sku);
            if (price != null) {
                // Each detail carries only productId, type, price, currency and title, fewer
                // fields than Google Play returns.
                details.add(json("productId", sku, "type", "inapp", "price", price,
                        "price_currency_code", "TWD", "title", sku).toString());
            }
        }
        Bundle b = code(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        if (!mCatalogue.containsKey(sku)) {
            return code(4);
        }
        if (mOwned.containsKey(sku)) {
            return code(7);
        }
        mPendingSku = sku;
        mPendingPayload = developerPayload;
        mPendingPackage = packageName;
        Bundle b = code(0);
        // The intent starts an app-defined action, not the Play Store's buy screen; answerBuy
        // supplies its result.
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
                new Intent("com.android.vending.billing.stand_in.BUY"), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and continuationToken are ignored and everything owned comes in one page. Each
        // signature is a fixed string, where Google Play signs purchase data with the app's key.
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), sigs = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : mOwned.entrySet()) {
            items.add(e.getKey());
            data.add(e.getValue().toString());
            sigs.add("stand-in-signature");
        }
        Bundle b = code(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<JSONObject> it = mOwned.values().iterator(); it.hasNext(); ) {
            if (it.next().optString("purchaseToken").equals(purchaseToken)) {
                it.remove();
                return 0;
            }
        }
        return 8;
    }

    /**
     * What the store's buy screen hands back for the pending buy: (RESULT_CANCELED, null) unless
     * setPaying(true), then RESULT_OK with the purchase data, which stays owned until consumed.
     */
    public synchronized Instrumentation.ActivityResult answerBuy() {
        String sku = mPendingSku;
        mPendingSku = null;
        if (!sPaying || sku == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        mOrders++;
        JSONObject purchase = json("orderId", "STANDIN." + mOrders, "packageName", mPendingPackage,
                "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", mPendingPayload, "purchaseToken", "standin-token-" + mOrders);
        mOwned.put(sku, purchase);
        Intent data = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "stand-in-signature");
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    private static Bundle code(int responseCode) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", responseCode);
        return b;
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
