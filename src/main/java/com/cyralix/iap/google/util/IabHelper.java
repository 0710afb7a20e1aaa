/*
 * Connects to the Play Store billing service by binding to it, then uses that connection to answer
 * inventory, purchase and consume requests, reporting each outcome to a listener as an IabResult.
 * startSetup must have reached onServiceConnected before other calls, because every later call
 * goes through mService. Inventory queries and consumption run on a new thread and post their
 * listener calls to the main thread through mMainHandler. A purchase flow starts on an Activity
 * and ends when that Activity passes its result to handleActivityResult. Owned and newly bought
 * purchases are kept only if verifyPurchase accepts them against mPublicKey, and dispose unbinds
 * the service and drops any pending purchase listener.
 */
package com.cyralix.iap.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API version 3) for in-app items: setup,
 * inventory, purchase and consumption. Purchases whose signature does not verify against the
 * app's public key are not trusted.
 */
public class IabHelper {
    /**
     * IabResult.isSuccess treats only BILLING_RESPONSE_RESULT_OK as success, so every other code,
     * store or helper, counts as failure.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /** The helper's own failures, beside the store's codes. */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * BAD_RESPONSE covers an exception while refreshing inventory, a purchase result with no data,
     * and purchase JSON that fails to parse. VERIFICATION_FAILED is set only by
     * handleActivityResult.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    /**
     * Passed as the API version in every service call made here.
     */
    static final int API_VERSION = 3;
    /**
     * Every query, buy request and Purchase built here uses this item type.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Called from onServiceConnected, or directly inside startSetup when the bind itself fails.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Posted to the main thread. inventory is never null, but after a failure it may still hold
     * purchases from pages read before the error.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * purchase is non-null only when result is a success.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Called once, after every purchase in the list has been tried; results[i] belongs to
     * purchases[i].
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Bound to the main looper, so listener calls made from the worker threads run on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the connection is made, and again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * The request code and listener of the one pending purchase flow; a new launch replaces both.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // bindService and unbindService both go through this application context, never through
        // the Activity a caller passes in.
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Kept in a field so dispose can unbind the same connection object.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // A thrown remote call becomes IABHELPER_REMOTE_EXCEPTION; any non-OK response
                    // is reported as "not supported".
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "In-app billing is not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // setPackage makes the intent explicit, which bindService requires on Android 5.0 and
        // later.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When the bind fails, the listener is called at once, and mServiceConn is cleared so that
        // dispose will not unbind a connection that was never made.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
        }
    }

    /**
     * Calling this more than once unbinds only once, because mServiceConn is cleared after the
     * first call.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With the listener dropped, a later handleActivityResult returns false.
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Owned purchases only, with no item details.
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // The billing calls block while they wait for the service, so they run on a new thread
        // each time.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inventory);
                    // Item details are fetched only when the purchase query succeeded; a null or
                    // empty moreSkus still gives OK without a service call.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inventory, moreSkus);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (Exception e) {
                    // Any exception from either step, such as mService not yet connected or
                    // malformed detail JSON, is reported as BAD_RESPONSE.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads owned purchases page by page. The first request passes a null token, and each later
     * one passes the token from the page before. The loop ends when a page has no token, so a
     * first page with a token and a second without make two calls. A non-OK page returns its code
     * at once, and purchases added from earlier pages stay in the inventory.
     */
    int queryPurchases(Inventory inventory) throws Exception {
        String continuationToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < data.size(); i++) {
                // A purchase that fails verification is left out without an error, so it looks the
                // same as one not owned.
                if (verifyPurchase(mPublicKey, data.get(i), signatures.get(i))) {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i));
                    // Keyed by sku, so a later purchase of the same sku replaces the earlier one.
                    inventory.mPurchaseMap.put(purchase.getSku(), purchase);
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    int querySkuDetails(Inventory inventory, List<String> skus) throws Exception {
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // Copied into an ArrayList because putStringArrayList accepts only that type.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        // On a non-OK response the sku map stays empty and the code is returned as it is.
        if (response == BILLING_RESPONSE_RESULT_OK) {
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                SkuDetails sku = new SkuDetails(json);
                inventory.mSkuMap.put(sku.getSku(), sku);
            }
        }
        return response;
    }

    /**
     * The service call runs on the calling thread. Failures reach the listener directly with a
     * null purchase; otherwise the outcome arrives later through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buy.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Saved before the intent is started so that handleActivityResult can match the result
            // to this flow.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The Activity's onActivityResult must forward this request code to
            // handleActivityResult, or the listener is never called.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Any exception here, remote or not, is reported as IABHELPER_REMOTE_EXCEPTION.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to launch purchase flow: " + e), null);
        }
    }

    /**
     * Returns false for results that belong to another request or that arrive with no pending
     * flow, so the caller can handle those itself. Otherwise it calls the listener once and
     * returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so a repeated result with the same code is ignored.
        mPurchaseListener = null;
        Purchase purchase = null;
        IabResult result;
        // A cancel takes precedence over whatever data came back.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result.");
        } else {
            // A missing RESPONSE_CODE extra counts as OK.
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
                // Keeps failures from being reported as 0. A resultCode of RESULT_OK with response
                // 6 reports 6, while any other non-cancel resultCode with response 0 reports
                // BILLING_RESPONSE_RESULT_ERROR.
                result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response,
                        "Problem purchasing item.");
            } else if (json == null || signature == null || !verifyPurchase(mPublicKey, json, signature)) {
                // Missing JSON or signature is reported as a verification failure too.
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    // The JSON is parsed only after its signature has verified.
                    purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // The single listener receives element 0 of the list and of the results.
        consumeAsync(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsync(purchases, null, listener);
    }

    /**
     * One worker thread consumes the purchases in list order. A failure on one purchase does not
     * stop the rest, and the results list keeps the same indices as purchases.
     */
    private void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener single,
            final OnConsumeMultiFinishedListener multi) {
        new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    int response;
                    try {
                        response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    } catch (Exception e) {
                        response = IABHELPER_REMOTE_EXCEPTION;
                    }
                    results.add(new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku()));
                }
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // Each public overload passes exactly one listener and null for the other.
                        // With an empty list from the multi overload, single is null, so get(0) is
                        // never reached.
                        if (single != null) {
                            single.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                        if (multi != null) {
                            multi.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        }).start();
    }

    /** True when the signature is the base64 SHA1withRSA signature of the data by the base64 X.509 key. */
    static boolean verifyPurchase(String base64PublicKey, String data, String signature) {
        try {
            // Any exception, such as bad base64, a key that is not RSA X.509, or null data, makes
            // the method return false. The data is checked as its UTF-8 bytes.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
