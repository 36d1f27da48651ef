/*
 * Runs a store screen for one kind of in-game consumable, chosen by the "type" extra ("reveal",
 * "skip" or "remove"). onCreate shows a progress dialog and loads this type's SKU list and
 * SKU-to-amount map. It then starts billing setup, and when that succeeds, an inventory query
 * fills up to five price rows and consumes any owned SKU of this type. Tapping a row launches the
 * purchase flow; each purchase is consumed, then posted with its signature to a payment server.
 * Only a reply status of 1 adds the mapped amount to the user's counters, saves state and closes
 * the screen. For "remove" and unpaid users, the first spare row can open a rewarded-video offer.
 */
package com.drasano.emojipoptw;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drasano.emojipoptw.utils.IabResult;
import com.drasano.emojipoptw.utils.IapHelper;
import com.drasano.emojipoptw.utils.Inventory;
import com.drasano.emojipoptw.utils.Purchase;
import com.drasano.emojipoptw.utils.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity {

    static final String TAG = "PurchaseActivity";

    /**
     * Created in initIAB. Every billing listener and onActivityResult call through it, so onCreate
     * must have run initIAB before any purchase result arrives.
     */
    private IapHelper mHelper;

    // Request code. Must be < 2^16
    private int RC_REQUEST = 1010;

    // Data needed to set up our screen
    private Inventory refInventory;

    /**
     * SKUs for the current type in display order. The index here is also the row index and the
     * row's tag, which is how purchaseClickListener maps a tapped row back to its SKU.
     */
    private List<String> itemList;
    /**
     * Units granted per SKU. The same value drives the "+N" label in updateUI and the increment
     * after server verification.
     */
    private HashMap<String, Integer> itemMapping;
    /**
     * Read from the intent extras in onCreate. It is compared with "reveal", "skip" and "remove"
     * to pick the title, the drawables and which user counter to raise.
     */
    private String type;
    private Button cancelButton;

    private TextView purchaseTitle;
    /**
     * Filled by updateUI in fixed order 1 to 5, so index i here pairs with itemList index i.
     */
    private List<TextView> rowItems, rowPrices;
    private List<LinearLayout> rows;
    /**
     * The row just after the last SKU row; it is set only when updateUI offers the free item.
     */
    private LinearLayout freeItem;

    /**
     * Stays false in this class, so hideSystemUI returns at once.
     */
    private boolean isEnableImmersiveMode = false;
    /**
     * Built on the first tap of the free row and reused on later taps.
     */
    private Dialog freeItemScreen;

    /**
     * Shown in onCreate and on each row tap. Most failure branches and the end of the verification
     * reply dismiss it, and onStop hides it if it is still showing.
     */
    private ProgressDialog pD;

    // Listener that's called after getting IAP list from play store
    IapHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IapHelper.QueryInventoryFinishedListener() {
        // On success, keeps the inventory for prices in updateUI and for SkuDetails after
        // verification. It starts consuming owned SKUs that pass verifyDeveloperPayload, then
        // builds the rows.
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if (result.isFailure()) {
                complain("Problem setting up in-app billing" + result);
                pD.dismiss();
                return;
            }

            refInventory = inventory;

            // Consuming owned items here sends a purchase left over from an earlier session
            // through the same server verification and grant as a fresh one.
            for (String item: itemList) {
                Purchase purchase = inventory.getPurchase(item);

                if (purchase != null && verifyDeveloperPayload(purchase)) {
                    mHelper.consumeAsync(inventory.getPurchase(item), mConsumeFinishedListener);
                }
            }

            // consumeAsync is only started above, so the rows are drawn without waiting for those
            // consumptions to finish.
            updateUI();
            pD.dismiss();
        }
    };

    // Listener that's called when we finish a purchase
    IapHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IapHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                pD.dismiss();
                return;
            }
            // This branch returns without dismissing pD; onStop hides it later.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            // Only SKUs in this screen's list are consumed, and so reach verification and a grant.
            for (String item: itemList) {
                if (purchase.getSku().equals(item)) {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            }
        }
    };

    // Called when consumption is complete
    IapHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IapHelper.OnConsumeFinishedListener() {
        // On successful consumption, posts the receipt for verification and grants the amount on a
        // verified reply. A failed consumption reports the error instead.
        public void onConsumeFinished(final Purchase purchase, IabResult result) {

            if (result.isSuccess()) {

                // The app id, the purchase's original JSON and its signature go to the payment
                // server. The reply is parsed as JSON, and an integer status of 1 means verified.
                String url = Config.PROTOCOL + "://" + Config.PAYMENT_ENDPOINT + "/gp_verify.php";
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("appid", Config.SWAVES_APPID);
                params.put("receipt", purchase.getOriginalJson());
                params.put("signature", purchase.getSignature());

                client.post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String responseString) {
                        // Stays -1 in the log line when verification fails or no SKU in itemList
                        // matches.
                        int amount = -1;
                        try {
                            JSONObject jsonResponse = new JSONObject(responseString);

                            boolean isVerified = jsonResponse.getInt("status") == 1;

                            if (isVerified) {
                                for (String item: itemList) {
                                    if (purchase.getSku().equals(item)) {
                                        // We should give user the item here
                                        amount = itemMapping.get(item);

                                        // Example: type "reveal", a current star count of 10 and a
                                        // mapping value of 5 give a new count of 15. Every branch
                                        // also marks the user as paid, which stops updateUI from
                                        // offering the free row on later visits.
                                        if (type.equals("reveal")) {
                                            long starCount = UserState.sharedState().getUser().getStarCount() + amount;
                                            UserState.sharedState().getUser().setStarCount(starCount);
                                            UserState.sharedState().getUser().setPaidUser(1);
                                        } else if (type.equals("skip")) {
                                            long skipCount = UserState.sharedState().getUser().getSkipCount() + amount;
                                            UserState.sharedState().getUser().setSkipCount(skipCount);
                                            UserState.sharedState().getUser().setPaidUser(1);
                                        } else if (type.equals("remove")) {
                                            long removeCount = UserState.sharedState().getUser().getDeleteCount() + amount;
                                            UserState.sharedState().getUser().setDeleteCount(removeCount);
                                            UserState.sharedState().getUser().setPaidUser(1);
                                        }

                                        // State is saved and the game screen refreshed once for
                                        // the matched SKU; break then ends the loop.
                                        UserState.sharedState().saveState();
                                        GameActivity._activity.refreshItems();
                                        break;
                                    }
                                }

                                // Reporting uses the androidId and fbId extras, plus the price and
                                // currency from the inventory stored by mGotInventoryListener. It
                                // is skipped when the intent carries no extras.
                                Bundle b = getIntent().getExtras();
                                if (b != null)
                                {
                                    SkuDetails skuDetails = refInventory.getSkuDetails(purchase.getSku());

                                    String androidId = b.getString("androidId");
                                    String fbId = b.getString("fbId");

                                    RestAPIHelper.purchase(androidId, purchase.getSku(), skuDetails.getPrice(),
                                            skuDetails.getCurrency(), fbId);
                                }

                                // Closes the store after a verified grant. The isFinishing check
                                // below then skips dismissing pD, leaving that to onStop.
                                finish();
                            } else {
                                complain("Error while verifying purchase");
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON or has no integer status field lands here.
                            complain("Error while verifying purchase");
                        }
                        Log.d(TAG, "Done with amount: " + amount);

                        if (!isFinishing()) {
                            pD.dismiss();
                        }

                    }
                });
            } else {
                // The server call is skipped, so nothing is granted.
                complain("Error while consuming: " + result);

                if (!isFinishing()) {
                    pD.dismiss();
                }
            }
        }
    };

    /**
     * The tag set in updateUI holds the row index, so itemList.get(buttonId) yields that row's
     * SKU. pD stays up until one of the purchase or consume callbacks ends.
     */
    View.OnClickListener purchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Purchase the item
            int buttonId = (int) v.getTag();
            pD.show();
            mHelper.launchPurchaseFlow(PurchaseActivity.this, itemList.get(buttonId), RC_REQUEST, mPurchaseFinishedListener, "");
        }
    };

    /**
     * Reapplies the immersive flags on return to the screen; this has no effect while
     * isEnableImmersiveMode is false.
     */
    @Override
    protected void onResume() {
        super.onResume();

        hideSystemUI(null);

    }

    /**
     * pD is shown first so it covers billing setup and the inventory query. initPackage must run
     * before initIAB because the query listener reads itemList and itemMapping.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        pD = new ProgressDialog(this);
        pD.setMessage("Loading...");
        pD.show();

        // Get passed data
        Bundle b = this.getIntent().getExtras();
        // Extras are required here, since the type extra selects the SKU list and all labels.
        type = b.getString("type");

        // Initialise
        initPackage();
        initIAB();

        // Initialise cancel button
        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Manually handling on activity result
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper sees the result first; only results it does not handle go to the base
        // class.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Covers the branches that finish the activity or return without dismissing the dialog.
        if (pD.isShowing()) {
            pD.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // When the window gains focus, hide the system UI.
        if (hasFocus) {
            hideSystemUI(null);
        }
    }

    /**
     * Enters immersive mode when it is enabled
     */
    private void hideSystemUI(@Nullable Window win) {

        // A null win means this activity's own window; otherwise the given window's decor view is
        // used.
        if (!isEnableImmersiveMode) {
            return;
        }

        View decorView;

        if (win == null) {
            decorView = getWindow().getDecorView();
        } else {
            decorView = win.getDecorView();
        }

        // The LAYOUT flags keep content laid out as if the bars were hidden, and STICKY lets bars
        // swiped into view hide again on their own.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(uiOptions);
    }

    // Initialise packages
    public void initPackage() {
        // Both are keyed by type and must line up: each SKU in the list needs an entry in the map,
        // because labels and grants look it up.
        itemList = IAPHelper.getList(type);
        itemMapping = IAPHelper.getMap(type);
    }

    // Initialise IAB
    public void initIAB() {
        // Setup is asynchronous; the inventory query starts only from its success callback.
        mHelper = new IapHelper(this, IAPHelper.IAP_BASE64_ENCODED_PUBLIC_KEY);
        mHelper.enableDebugLogging(true);

        mHelper.startSetup(new IapHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing" + result);
                    pD.dismiss();
                    return;
                }

                // Details are requested for IAPHelper.ITEM_LIST. updateUI then looks up this
                // type's SKUs in that inventory and leaves unbound any row whose SKU has no
                // details.
                mHelper.queryInventoryAsync(true, IAPHelper.ITEM_LIST, mGotInventoryListener);
            }
        });
    }

    /**
     * Binds up to five rows to this type's SKUs with the title, border, amount and price, then may
     * turn the next free row into a rewarded-video offer.
     */
    private void updateUI() {
        // Initialise UI
        purchaseTitle = findViewById(R.id.purchase_title);
        LinearLayout row1 = findViewById(R.id.row_item_1);
        LinearLayout row2 = findViewById(R.id.row_item_2);
        LinearLayout row3 = findViewById(R.id.row_item_3);
        LinearLayout row4 = findViewById(R.id.row_item_4);
        LinearLayout row5 = findViewById(R.id.row_item_5);
        TextView rowItem1 = findViewById(R.id.row_item_1_item);
        TextView rowPrice1 = findViewById(R.id.row_item_1_price);
        TextView rowItem2 = findViewById(R.id.row_item_2_item);
        TextView rowPrice2 = findViewById(R.id.row_item_2_price);
        TextView rowItem3 = findViewById(R.id.row_item_3_item);
        TextView rowPrice3 = findViewById(R.id.row_item_3_price);
        TextView rowItem4 = findViewById(R.id.row_item_4_item);
        TextView rowPrice4 = findViewById(R.id.row_item_4_price);
        TextView rowItem5 = findViewById(R.id.row_item_5_item);
        TextView rowPrice5 = findViewById(R.id.row_item_5_price);

        rows = new ArrayList<>();
        rows.add(row1);
        rows.add(row2);
        rows.add(row3);
        rows.add(row4);
        rows.add(row5);

        rowItems = new ArrayList<>();
        rowItems.add(rowItem1);
        rowItems.add(rowItem2);
        rowItems.add(rowItem3);
        rowItems.add(rowItem4);
        rowItems.add(rowItem5);

        rowPrices = new ArrayList<>();
        rowPrices.add(rowPrice1);
        rowPrices.add(rowPrice2);
        rowPrices.add(rowPrice3);
        rowPrices.add(rowPrice4);
        rowPrices.add(rowPrice5);

        // Update UI
        int borderType = 0;
        if (type.equals("reveal")) {
            purchaseTitle.setText(getString(R.string.reveal_letter));
            borderType = R.drawable.purchase_star_button;
        } else if (type.equals("skip")) {
            purchaseTitle.setText(getString(R.string.skip));
            borderType = R.drawable.purchase_skip_button;
        } else {
            purchaseTitle.setText(getString(R.string.remove_letter));
            borderType = R.drawable.purchase_trash_button;
        }

        int i;
        // i is kept after the loop and ends equal to itemList.size(), the first index not used for
        // a SKU. A SKU with no details still uses its index, so its row stays unbound.
        for (i = 0; i < itemList.size(); i++) {
            String itemSKU = itemList.get(i);
            SkuDetails skuDetails = refInventory.getSkuDetails(itemSKU);

            if (skuDetails != null) {
                rows.get(i).setTag(i);
                rows.get(i).setOnClickListener(purchaseClickListener);
                rows.get(i).setBackgroundResource(borderType);
                rowItems.get(i).setText("+" + String.valueOf(itemMapping.get(itemSKU)));
                rowPrices.get(i).setText(skuDetails.getPrice());
            }
        }

        // Check if it is a free user and type of removal is a trash
        // If user is a premium user or is accessing the skip or star currencies, we will hide the "free ads" option
        if ( (i < 5) && (type.equals("remove")) && (UserState.sharedState().getUser().getPaidUser() == 0) )
        {
            // Example: three SKUs leave i at 3, so the fourth row becomes the free offer; five
            // SKUs leave i at 5 and no free row is shown.
            freeItem = rows.get(i);
            freeItem.setTag(i);
            freeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prepareAndShowFreeItemScreen();
                }
            });

            if (type.equals("reveal")) {
                freeItem.setBackgroundResource(R.drawable.free_star_button);
            } else {
                freeItem.setBackgroundResource(R.drawable.free_trash_button);
            }
            // The free offer always shows one unit at no price.
            rowItems.get(i).setText("+1");
            rowPrices.get(i).setText("FREE");

            // In case we fail to make mediation ready after checking, we hide ads option before showing any dialogs
            if (GameActivity._activity.ads.isMediationReady()) {
                // The row stays in the layout only while GameActivity's ads report mediation
                // ready; otherwise GONE removes it before any dialog can open.
                freeItem.setVisibility(View.VISIBLE);
            } else {
                freeItem.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        // The result depends only on whether the payload is null; its content is never compared.
        String payload = p.getDeveloperPayload();
        if (payload != null) {
            return true;
        } else {
            return false;
        }
    }

    /*
    Show the free item dialog
     */
    private void prepareAndShowFreeItemScreen() {
        // Only the dialog is cached. The image and both button listeners are set again on each
        // call.
        if (freeItemScreen == null) {

            freeItemScreen = new Dialog(PurchaseActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            freeItemScreen.requestWindowFeature(Window.FEATURE_NO_TITLE);
            freeItemScreen.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            freeItemScreen.setContentView(R.layout.free_item_screen);
        }

        // Adjust to star or trash dialog
        ImageView freeItemDialog = freeItemScreen.findViewById(R.id.dialog);
        // "skip" matches neither branch, so the image keeps whatever the layout or an earlier call
        // set.
        if (type.equals("reveal")) {
            freeItemDialog.setImageResource(R.drawable.free_star_dialog);
        } else if (type.equals("remove")) {
            freeItemDialog.setImageResource(R.drawable.free_trash_dialog);
        }

        // Click listener for watch button
        Button watchButton = freeItemScreen.findViewById(R.id.watch_button);
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the video in GameActivity and closes the store; the reward is not granted
                // in this class.
                GameActivity._activity.showRewardedVideo();
                finish();
            }
        });

        // Click listener for close button
        Button closeButton = freeItemScreen.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides only the dialog, so the store stays open with the rows still tappable.
                freeItemScreen.dismiss();
            }
        });

        freeItemScreen.show();
    }

    // Using Android's AlertDialog
    void alert(String message) {
        // The neutral OK button has a null listener, so tapping it just dismisses the dialog.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        AlertDialog alertDialog = bld.create();

        alertDialog.show();
    }

    /**
     * Logs the message at error level, then shows the same text with an "Error: " prefix in an
     * alert.
     */
    void complain(String message) {
        Log.e(TAG, message);
        alert("Error: " + message);
    }
}
