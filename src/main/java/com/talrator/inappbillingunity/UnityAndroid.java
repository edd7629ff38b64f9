/*
 * Bridges a Unity game to Google Play in-app billing through static state: one IabHelper, the
 * Unity activity, the activity hosting the current purchase and a cached Inventory.
 * StartInAppBilling creates the helper once and, after its asynchronous setup succeeds, queries
 * owned purchases. PurchaseItem then opens SubActivity, which calls purchaseItem to launch the
 * flow, and Consume spends a cached purchase. Results reach Unity through UnitySendMessage to the
 * SdkResponse object's Message method as an event name, an exclamation mark, then either a
 * Gson-serialized IabResult or pipe-separated purchase fields. StopInAppBilling drops the helper
 * so that setup can run again.
 */
package com.talrator.inappbillingunity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

public class UnityAndroid {
    private static final String TAG = "UnityAndroid";
    /**
     * Request code passed with every purchase flow launched by purchaseItem.
     */
    static final int RC_REQUEST = 10001;
    /**
     * Unity activity that supplies the application context for the helper and is the parent when
     * SubActivity is started; set by setActivity or taken from UnityPlayer.currentActivity at
     * start.
     */
    private static Activity activity = null;
    /**
     * The SubActivity hosting the purchase in progress; purchaseItem sets it before launching so
     * the purchase listener can finish it.
     */
    private static Activity subactivity = null;
    // The helper object to handle communication with Google Play.
    public static IabHelper mHelper = null;

    // Used to see if the purchase was a success before consuming it.
    private static Inventory mInventory;

    //Used to retreive the purchase response
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("Purchase finished: " + result + ", purchase: " + purchase);

            // A null purchase counts as a failure even when the result reports success; the error
            // message then carries the whole IabResult as JSON.
            if (result.isFailure() || purchase == null) {
                logDebug("Error purchasing: " + result);
                try {
                    //package result
                    Gson gson = new Gson();
                    String jsondata = gson.toJson(result, IabResult.class);
                    UnityPlayer.UnitySendMessage("SdkResponse", "Message", "OnPurchaseError!" + jsondata);
                } catch (Throwable e) {
                    logDebug("Error: " + e.getLocalizedMessage());
                }
                // The hosting activity is closed on the failure path as well, so it never outlives
                // a finished flow.
                subactivity.finish();
                return;
            }
            // Succesful purchase, return purchase in question to user
            if (mInventory == null) {
                // The cache can still be null if the startup query failed or has not returned yet;
                // creating it here lets Consume find this purchase later.
                mInventory = new Inventory();
            }
            mInventory.addPurchase(purchase);

            try {
                // Example message: OnPurchaseFinished!p1|{json}|sig, where p1 is the developer
                // payload, followed by the original purchase JSON and its signature.
                UnityPlayer.UnitySendMessage("SdkResponse", "Message", "OnPurchaseFinished!" + purchase.mDeveloperPayload + "|" + purchase.mOriginalJson + "|" + purchase.mSignature);
            } catch (Throwable e) {
                logDebug("Error: " + e.getLocalizedMessage());
            }
            logDebug("Purchase successful.");
            subactivity.finish();
        }
    };

    //Used to retreive consumption response

    // Called when consumption is complete
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // A successful consume removes the product from the cache, so a second Consume for the
            // same id finds nothing and returns early.
            if (result.isSuccess()) {
                logDebug("Consumption successful. Provisioning.");

                // Consume only starts when mInventory is set, so the cache exists here.
                mInventory.erasePurchase(purchase.getSku());

                try {
                    UnityPlayer.UnitySendMessage("SdkResponse", "Message", "OnConsumeFinished!" + purchase.mSku);
                } catch (Throwable e) {
                    logDebug("Error: " + e.getLocalizedMessage());
                }
            } else {
                // A failed consume reports the whole IabResult as JSON, in the same form as the
                // setup and purchase errors.
                Gson gson = new Gson();
                String jsondata = gson.toJson(result, IabResult.class);

                logDebug("Error while consuming: " + result);
                try {
                    UnityPlayer.UnitySendMessage("SdkResponse", "Message", "OnConsumeError!" + jsondata);
                } catch (Exception e) {
                    logDebug("Error: " + e.getLocalizedMessage());
                }
            }

            logDebug("End consumption flow.");
        }
    };

    //Used to retreive query response
    // Listener that's called when we finish querying the items and subscriptions we own
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            logDebug( "Query inventory finished.");

            // A failed query returns without any message to Unity and keeps the previous cache.
            if (result.isFailure())
            {
                return;
            }

            // update inventory
            mInventory = inventory;

            try {
                // One message is sent for each owned purchase, in the map's order; an empty
                // inventory sends none.
                for (Purchase purchase : inventory.mPurchaseMap.values()) {
                    // This inner catch confines a failed send to its own purchase, so the loop
                    // goes on to the rest.
                    try {
                        UnityPlayer.UnitySendMessage("SdkResponse", "Message", "OnQueryInventoryFinished!" + purchase.mDeveloperPayload + "|" + purchase.mOriginalJson + "|" + purchase.mSignature);
                    } catch (Exception e) {
                        logDebug("Error: " + e.getLocalizedMessage());
                    }
                }
            } catch (Throwable t) {
                logDebug( "Error: " + t.getLocalizedMessage());
            }


            logDebug("Query inventory was successful.");
        }
    };

    /**
     * Initialize in-app billing and restore owned purchases
     */
    public static void StartInAppBilling(String base64EncodedPublicKey) {
        logDebug("StartInAppBilling");
        // initialize
        if (activity == null) {
            Log.i(TAG, "activity is null setting to unity's activity");
            // Fallback for when setActivity was not called before billing starts.
            activity = UnityPlayer.currentActivity;
        }
        // Only one helper is ever created; StopInAppBilling sets mHelper back to null, which
        // allows a fresh start.
        if (mHelper != null) {
            Log.i(TAG, "StartInAppBilling - billing already started!");
            return;
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        logDebug("Creating IAB helper.");
        try {
            // Looper.prepare throws if the calling thread already has a looper; the exception is
            // swallowed so the thread ends up with one either way.
            Looper.prepare();
        } catch (Throwable t) {
            // a looper may already exist for this thread
        }


        // The application context keeps the helper from holding on to the activity itself.
        mHelper = new IabHelper(activity.getApplicationContext(), base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                logDebug("Setup finished.");

                // On setup failure the method returns before RestoreTransactions, so no inventory
                // query runs.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    logDebug("Problem setting up in-app billing: " + result);
                    //notify user of failure
                    try {
                        Gson gson = new Gson();
                        String jsondata = gson.toJson(result, IabResult.class);
                        UnityPlayer.UnitySendMessage("SdkResponse", "Message", "OnIabSetupError!" +jsondata);

                    } catch (Throwable t) {
                        logDebug("Error: " + t.getLocalizedMessage());
                    }
                    return;
                }
                logDebug("Setup successful.");
                //notify user of success
                try {
                    Gson gson = new Gson();
                    String jsondata = gson.toJson(result, IabResult.class);
                    // Success is sent before the restore starts, so Unity gets OnIabSetupFinished
                    // ahead of any OnQueryInventoryFinished messages.
                    UnityPlayer.UnitySendMessage("SdkResponse", "Message", "OnIabSetupFinished!" + jsondata);
                } catch (Throwable t) {
                    logDebug("Error: " + t.getLocalizedMessage());
                }
                RestoreTransactions();
            }
        });
    }

    /**
     * Launch the purchase process for selected product
     */
    public static void purchaseItem(String productID, String payload, Activity activity) {
        logDebug("PurchaseItem: " + productID);
        // Without a started helper the call does nothing and sends no message to Unity.
        if (mHelper != null) {
            try {
                // Called before each launch to end any asynchronous operation the helper still
                // marks as running.
                mHelper.flagEndAsync();
                // Stored first because the purchase listener reads it to finish this activity.
                subactivity = activity;
                mHelper.launchPurchaseFlow(activity, productID, RC_REQUEST, mPurchaseFinishedListener, payload);

            } catch (Exception e) {
                logDebug("purchaseItem error: " + e.getLocalizedMessage());
            }
        }
    }

    public static void PurchaseItem(String productID, String payload) { //open a subactivity
        // The stored Unity activity is the parent, so StartInAppBilling or setActivity must have
        // run first.
        Intent intent = new Intent(activity, SubActivity.class);
        intent.putExtra("productId", productID);
        intent.putExtra("payload", payload);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            logDebug("PurchaseItem error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Launch the consume process for owned product
     */
    public static void Consume(String productID) {
        logDebug("Consume: " + productID);
        // Needs both a helper and a cached inventory; if either is missing the call returns
        // silently.
        if (mHelper != null && mInventory != null) {
            try {

                // Lookup is by product id in the cache, so only purchases seen by the startup
                // query or by a purchase flow since then can be consumed.
                Purchase purchase = mInventory.getPurchase(productID);
                if (purchase == null) {
                    Log.i(TAG, "No purchases to consume!");
                    return;
                }
                // As in purchaseItem, any operation still flagged as running is ended before
                // starting the consume.
                mHelper.flagEndAsync();
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } catch (Exception e) {
                logDebug("Consume error: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Try to fill inventory with information about existed transactions
     */
    public static void RestoreTransactions() {
        logDebug("RestoreTransactions");
        // Also called by the setup listener right after a successful setup; the results arrive
        // later in mGotInventoryListener.
        if (mHelper != null) {
            try {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (Exception e) {
                logDebug("RestoreTransactions error: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Dispose Stop Billing service
     */
    public static void StopInAppBilling() {
        if (mHelper != null) {
            try {
                // dispose can throw IabAsyncInProgressException; its stack trace is printed and
                // mHelper is cleared either way.
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        mHelper = null;

        // Quits the looper of the calling thread, if it has one, such as the one StartInAppBilling
        // prepares when both run on the same thread.
        if ( Looper.myLooper() != null ) {
            Looper.myLooper().quit();
        }
    }


    /**
     * Promotes the log writing that is used to debug this activity.
     */
    static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Changes the parent for later PurchaseItem calls; a helper that already exists keeps the
     * context it was created with.
     */
    public static void setActivity(Activity act) {
        activity = act;
    }
}
