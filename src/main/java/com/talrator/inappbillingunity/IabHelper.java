/*
 * Binds to Google Play's billing service and runs setup, purchase, inventory query and consume on
 * it. mAsyncInProgress lets only one purchase, query or consume run at a time. Each of these
 * throws IabAsyncInProgressException while another is pending. Query and consume call the service
 * on the caller's thread. A purchase spans two calls: launchPurchaseFlow starts the buy intent,
 * and the flag stays set until the activity passes its result to handleActivityResult. Every
 * purchase handed out is first checked against the public key given at construction.
 */
package com.talrator.inappbillingunity;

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
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/** Google Play billing, API 3, for in-app items. Results reach listeners on the main thread. */
public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Used as the response whenever a service call throws or a purchase fails its signature check.
     */
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Listener calls are posted here, so they run on the main thread even when the operation was
     * called from another thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mAsyncInProgress;
    private ServiceConnection mServiceConn;
    private IInAppBillingService mService;
    /**
     * Kept by launchPurchaseFlow so handleActivityResult can tell its own result apart and answer
     * the right listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays 6 if isBillingSupported throws, so the listener still hears exactly once.
                int response = BILLING_RESPONSE_RESULT_ERROR;
                try {
                    response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
                } catch (Exception e) {
                    // no billing service
                }
                listener.onIabSetupFinished(new IabResult(response, "Setup"));
            }

            public void onServiceDisconnected(ComponentName name) {
                // Later calls on a null mService throw NullPointerException, which each operation
                // catches and reports as response 6.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When bindService returns false no connection callback follows, so the failure is posted
        // instead, with response 3.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mHandler.post(() -> listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable")));
        }
    }

    public void dispose() throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't dispose during an async operation");
        }
        mContext.unbindService(mServiceConn);
        mService = null;
    }

    /** The purchase screen's answer comes back through act's onActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        flagStartAsync();
        mRequestCode = requestCode;
        // Saved before calling the service, since purchaseFinished needs the listener even when
        // the call fails.
        mPurchaseListener = listener;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                purchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The async flag stays set until act's onActivityResult hands this request code to
            // handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Also catches a null service or a bundle without BUY_INTENT, since both throw
            // NullPointerException.
            purchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unable to buy " + sku + ": " + e), null);
        }
    }

    /** False for another request code. A purchase counts only when its signature verifies. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Another request code leaves the async flag and the saved listener as they are.
        if (requestCode != mRequestCode) {
            return false;
        }
        // 1: user canceled
        int response = resultCode != Activity.RESULT_OK ? 1 : data == null ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // A result other than RESULT_OK gives 1 and a null data gives 6; RESULT_OK data without a
        // RESPONSE_CODE extra counts as 0, and only then is the signature checked.
        Purchase purchase = response != BILLING_RESPONSE_RESULT_OK ? null
                : verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        // A 0 whose data fails verification, or lacks either extra, becomes 6, so success never
        // comes with a null purchase.
        if (purchase == null && response == BILLING_RESPONSE_RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        purchaseFinished(new IabResult(response, "Purchase"), purchase);
        return true;
    }

    private void purchaseFinished(IabResult result, Purchase purchase) {
        // The flag is cleared before the post, so the listener may start another operation.
        flagEndAsync();
        // Copied to a local so the posted call reaches this purchase's listener even if a later
        // launch replaces the field.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mHandler.post(() -> listener.onIabPurchaseFinished(result, purchase));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync();
        // The inventory goes to the listener even on failure, then holding whatever was added
        // before the error.
        Inventory inv = new Inventory();
        int response = BILLING_RESPONSE_RESULT_ERROR;
        try {
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
            response = owned.getInt("RESPONSE_CODE");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The response check skips the lists on a nonzero code; unverified entries are dropped
            // without a message. A null list, or a signatures list shorter than the data list,
            // throws and turns the result into 6.
            for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < data.size(); i++) {
                Purchase purchase = verified(data.get(i), signatures.get(i));
                if (purchase != null) {
                    inv.addPurchase(purchase);
                }
            }
        } catch (Exception e) {
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        flagEndAsync();
        IabResult result = new IabResult(response, "Inventory");
        mHandler.post(() -> listener.onQueryInventoryFinished(result, inv));
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync();
        int response = BILLING_RESPONSE_RESULT_ERROR;
        try {
            response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
        } catch (Exception e) {
            logDebug("Consume failed: " + e);
        }
        flagEndAsync();
        IabResult result = new IabResult(response, "Consume " + purchase.getSku());
        mHandler.post(() -> listener.onConsumeFinished(purchase, result));
    }

    /**
     * Public: a purchase whose result never reaches handleActivityResult would otherwise leave
     * every later operation throwing.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    private void flagStartAsync() throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Another async operation is in progress");
        }
        mAsyncInProgress = true;
    }

    /** The purchase if its signature verifies, else null. */
    private Purchase verified(String purchaseData, String signature) {
        try {
            // The key is rebuilt from the X.509-encoded base64 string on every call, so a
            // malformed key fails each verification.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signature is checked over the JSON string's bytes in the platform's default
            // charset, exactly as received.
            sig.update(purchaseData.getBytes());
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                // The Purchase constructor throws JSONException on malformed JSON, which the catch
                // below turns into null.
                return new Purchase(purchaseData, signature);
            }
        } catch (Exception e) {
            // a malformed key, signature or purchase
        }
        logDebug("Signature verification failed: " + purchaseData);
        return null;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }
}
