/*
 * Wraps one connection to Play's billing service. startSetup binds it and reports whether in-app
 * billing is supported. queryInventoryAsync, launchPurchaseFlow (finished by handleActivityResult)
 * and consumeAsync then call the service, and dispose unbinds it. One field names the running
 * operation: flagStartAsync throws while it is set, and every path clears it before calling its
 * listener, so a listener may start the next operation. The inventory and consume calls are posted
 * to the main-thread handler, not a worker thread. mService stays null until setup has connected,
 * so no operation may start before then.
 */
package com.obrotor.miracleland.util;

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

/**
 * Buys and consumes "inapp" products through Google Play's billing service, API 3. One async
 * operation at a time; listeners run on the main thread once it has ended.
 */
public class IabHelper {
    /**
     * The only code IabResult counts as success; every other value, IABHELPER_ERROR included, is a
     * failure.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Local code for failures the service did not answer itself: a RemoteException, a refused
     * bind, unparseable purchase JSON or a non-OK activity result.
     */
    public static final int IABHELPER_ERROR = -1000;
    private static final int API = 3;
    private static final String INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    /**
     * Posting here runs the inventory and consume calls later on the main thread, after the
     * current main-thread task ends.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Name of the running async operation, or null when none runs; flagStartAsync reads and sets
     * it.
     */
    private String mAsyncOperation;
    /**
     * Saved by launchPurchaseFlow so handleActivityResult can tell its own buy result from other
     * results. A non-null listener also marks a purchase as pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** No key: the game checks the purchases' signatures. */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context rather than the one passed in, so the service binding does
        // not hold the calling activity.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * The listener runs from onServiceConnected with the isBillingSupported answer, or at once
     * with IABHELPER_ERROR if bindService refuses. Setup does not take the async guard.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // mService is set before the support check and stays set even when the answer is
                // not 0.
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = mService.isBillingSupported(API, mContext.getPackageName(), INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_ERROR;
                }
                logDebug("Billing supported: " + response);
                listener.onIabSetupFinished(new IabResult(response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Android calls onServiceConnected again on a reconnect, which sets mService again
                // and calls the setup listener a second time.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package aims the intent at the Play Store app; bindService rejects implicit
        // service intents from Android 5.0 on.
        intent.setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not try to unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR));
        }
    }

    /**
     * Collects every owned in-app purchase into one Inventory, page by page. If a later page
     * fails, the listener still gets the purchases from earlier pages, together with the failure
     * code.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("inventory");
        mHandler.post(() -> {
            Inventory inv = new Inventory();
            int response;
            try {
                String continuationToken = null;
                // The first call passes a null token. Each page's INAPP_CONTINUATION_TOKEN feeds
                // the next call, and the loop ends when a page has none. For example, a first page
                // returning token "t" leads to a second call with "t"; that page returns no token
                // and the loop stops.
                do {
                    Bundle owned = mService.getPurchases(API, mContext.getPackageName(), INAPP, continuationToken);
                    response = owned.getInt(RESPONSE_CODE);
                    // A non-OK page stops the walk, and its code becomes the query's result.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        break;
                    }
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The data and signature lists are read as parallel: entry i of each belongs
                    // to the same purchase.
                    for (int i = 0; i < data.size(); i++) {
                        inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                    }
                    continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                } while (continuationToken != null);
            } catch (RemoteException | JSONException e) {
                // One RemoteException or one unparseable purchase fails the whole query with
                // IABHELPER_ERROR.
                response = IABHELPER_ERROR;
            }
            // Cleared before the listener runs, so the listener can start the next operation, such
            // as consuming what was found.
            flagEndAsync();
            listener.onQueryInventoryFinished(new IabResult(response), inv);
        });
    }

    /**
     * Asks the service for a buy intent and starts it for a result on act, sending extraData as
     * the developer payload. On success the operation stays open until handleActivityResult.
     * Otherwise it ends here, and the listener gets the failure code with a null purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        flagStartAsync("purchase");
        int response;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API, mContext.getPackageName(), sku, INAPP, extraData);
            response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Saved before the buy screen starts. The return below leaves the async flag set
                // for handleActivityResult to clear.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The empty fill-in intent and zero flags start the pending intent exactly as the
                // service built it.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            response = IABHELPER_ERROR;
        }
        flagEndAsync();
        listener.onIabPurchaseFinished(new IabResult(response), null);
    }

    /** Hands the buy screen's result to the purchase listener; false for another request code. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving when no purchase is pending, is left
        // to the caller, and the async flag is untouched.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the call, so a repeated result with the same request code returns false.
        mPurchaseListener = null;
        flagEndAsync();
        // Anything but RESULT_OK with data, such as the user backing out, becomes IABHELPER_ERROR.
        // Otherwise the RESPONSE_CODE extra decides, and a missing extra also gives
        // IABHELPER_ERROR.
        int response = resultCode == Activity.RESULT_OK && data != null
                ? data.getIntExtra(RESPONSE_CODE, IABHELPER_ERROR) : IABHELPER_ERROR;
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (JSONException e) {
                // Purchase JSON that will not parse turns an OK into IABHELPER_ERROR, and the
                // listener gets a null purchase.
                response = IABHELPER_ERROR;
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    /**
     * Posts a consumePurchase call for the purchase's token. The listener gets the same purchase
     * back with the service's code.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mHandler.post(() -> {
            int response;
            try {
                response = mService.consumePurchase(API, mContext.getPackageName(), purchase.getToken());
            } catch (RemoteException e) {
                response = IABHELPER_ERROR;
            }
            flagEndAsync();
            listener.onConsumeFinished(purchase, new IabResult(response));
        });
    }

    /** Unbinds the billing service; the helper takes no operation after it. */
    public void dispose() throws IabAsyncInProgressException {
        // Takes the async flag and never clears it, so every later operation, a second dispose
        // included, throws IabAsyncInProgressException. If another operation is running, dispose
        // throws instead and the service stays bound.
        flagStartAsync("dispose");
        // Null when setup was never called or bindService refused.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
    }

    /**
     * Throws instead of queueing, naming the running operation; for example, consumeAsync during a
     * purchase throws "purchase is in progress".
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException(mAsyncOperation + " is in progress");
        }
        mAsyncOperation = operation;
        logDebug(operation);
    }

    private void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void logDebug(String msg) {
        // Operation names and the billing-supported code are logged under the tag IabHelper only
        // after enableDebugLogging(true).
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }
}
