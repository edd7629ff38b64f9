/*
 * Runs one purchase flow in a short-lived Android activity. onCreate reads the product id and
 * payload extras from its launching intent and hands them, with itself, to
 * UnityAndroid.purchaseItem, which starts the billing flow from this activity. The billing result
 * comes back through onActivityResult, which passes it to the shared static helper in
 * UnityAndroid, whose purchase listener finishes this activity.
 */
package com.talrator.inappbillingunity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SubActivity extends Activity
{
    static final int RC_REQUEST = 10001;

    private static final String TAG = "SubActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are read straight from getExtras(), so the launching intent must carry a
        // bundle; UnityAndroid.PurchaseItem supplies both keys.
        String productId = getIntent().getExtras().getString("productId");
        String payload = getIntent().getExtras().getString("payload");
        UnityAndroid.purchaseItem(productId, payload, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        try {
            if (UnityAndroid.mHelper == null) {
                logDebug("mHelper is null!");
                finish();
            } else {
                // If the helper claims the result, the activity stays open here and the purchase
                // listener finishes it; if not, the activity closes itself.
                if (!UnityAndroid.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    logDebug("mHelper not handled...");
                    super.onActivityResult(requestCode, resultCode, data);
                    finish();
                }
                logDebug("onActivityResult handled by IABUtil.");
            }
        } catch (Throwable e) {
            logDebug("Error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Promotes the log writing that is used to debug this activity.
     */
    static void logDebug(String str) {
        Log.d(TAG, str);
    }
}
