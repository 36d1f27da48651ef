package com.drasano.emojipoptw.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (API version 3, "inapp" items only) over the billing service's AIDL interface.
 * Service calls that may take a while run on a worker thread and report on the main thread. No
 * signature is checked here: the server's receipt check is the purchase check.
 */
public class IapHelper {
    static final String TAG = "IapHelper";
    static final int API = 3;
    static final String INAPP = "inapp";

    /** Billing service code: billing unavailable. */
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int REMOTE_EXCEPTION = -1001;
    public static final int BAD_RESPONSE = -1002;
    public static final int SEND_INTENT_FAILED = -1004;
    public static final int USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private IInAppBillingService mService;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** No signature is verified with the key: the server's receipt check is the purchase check. */
    public IapHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and, once connected, reports whether it supports version 3
     * "inapp" billing.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service gave no binder."));
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(binder);
                int code;
                try {
                    code = mService.isBillingSupported(API, mContext.getPackageName(), INAPP);
                } catch (RemoteException e) {
                    code = REMOTE_EXCEPTION;
                }
                logDebug("Setup finished, response " + code);
                listener.onIabSetupFinished(new IabResult(code,
                        code == 0 ? "Setup successful." : "Billing v3 not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Reads the owned purchases and, when querySkuDetails is set, the details of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        new Thread(() -> {
            Inventory inv = new Inventory();
            IabResult result;
            try {
                result = queryInventory(inv, querySkuDetails, moreSkus);
            } catch (RemoteException e) {
                result = new IabResult(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                result = new IabResult(BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            final IabResult r = result;
            logDebug("Inventory query finished: " + r);
            mMain.post(() -> listener.onQueryInventoryFinished(r, inv));
        }).start();
    }

    private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> skus)
            throws RemoteException, JSONException {
        String pkg = mContext.getPackageName();
        Bundle owned = mService.getPurchases(API, pkg, INAPP, null);
        int code = owned.getInt("RESPONSE_CODE");
        ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> sigs = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (code != 0) {
            return new IabResult(code, "Error refreshing inventory (querying owned items).");
        }
        if (items == null || data == null || sigs == null) {
            return new IabResult(BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
        }
        for (int i = 0; i < data.size(); i++) {
            inv.addPurchase(new Purchase(INAPP, data.get(i), sigs.get(i)));
        }
        if (querySkuDetails && skus != null && !skus.isEmpty()) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
            Bundle details = mService.getSkuDetails(API, pkg, INAPP, query);
            code = details.getInt("RESPONSE_CODE");
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (code != 0) {
                return new IabResult(code, "Error refreshing inventory (querying prices of items).");
            }
            if (list == null) {
                return new IabResult(BAD_RESPONSE, "getSkuDetails() returned a bundle with no DETAILS_LIST.");
            }
            for (String json : list) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(0, "Inventory refresh successful.");
    }

    /**
     * Starts the store's buy screen for sku. Its result must come back through
     * handleActivityResult with the same requestCode. A refused buy is reported at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        try {
            Bundle buy = mService.getBuyIntent(API, mContext.getPackageName(), sku, INAPP, payload);
            int code = buy.getInt("RESPONSE_CODE");
            if (code != 0) {
                listener.onIabPurchaseFinished(new IabResult(code, "Unable to buy item"), null);
                return;
            }
            PendingIntent pi = buy.getParcelable("BUY_INTENT");
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
            act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Turns the buy screen's result into a purchase or a failure for the pending listener.
     * Returns false, touching nothing, for a request code other than the pending one.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(USER_CANCELLED, "User canceled."), null);
            return true;
        }
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String sig = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        logDebug("Purchase result " + resultCode + ", data " + json);
        if (resultCode != Activity.RESULT_OK || json == null || sig == null
                || data.getIntExtra("RESPONSE_CODE", -1) != 0) {
            listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Bad purchase response."), null);
            return true;
        }
        try {
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(INAPP, json, sig));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /** Consumes the purchase so its SKU can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(() -> {
            IabResult result;
            try {
                int code = mService.consumePurchase(API, mContext.getPackageName(), purchase.getToken());
                result = new IabResult(code, (code == 0 ? "Successful consume of sku " : "Error consuming sku ")
                        + purchase.getSku());
            } catch (RemoteException e) {
                result = new IabResult(REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
            }
            final IabResult r = result;
            logDebug("Consume finished: " + r);
            mMain.post(() -> listener.onConsumeFinished(purchase, r));
        }).start();
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
