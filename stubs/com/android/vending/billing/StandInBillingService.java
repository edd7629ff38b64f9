// Stand-in for Google Play's billing service. Its purchase screen answers unpaid (user canceled)
// unless a test hands it a private key to sign purchases with; those stay owned until consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {
    public PrivateKey signingKey;
    // sku -> {purchaseToken, purchase JSON, signature}
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private final Context context;

    public StandInBillingService(Context context) {
        this.context = context;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    /** The buy intent's extras are the purchase screen's answer. */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", owned.containsKey(sku) ? 7 : 0);
        Intent answer = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", 1);
        // The purchase is signed and recorded here, as the buy intent is made, whereas Google Play
        // records one only after the user completes its purchase screen.
        if (signingKey != null && !owned.containsKey(sku)) {
            try {
                String token = UUID.randomUUID().toString();
                String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(signingKey);
                signer.update(json.getBytes());
                String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                owned.put(sku, new String[] {token, json, signature});
                answer.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
            } catch (Exception e) {
                answer.putExtra("RESPONSE_CODE", 6);
            }
        }
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, answer,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * Ignores type and continuationToken and returns every owned item in one bundle, with no
     * INAPP_CONTINUATION_TOKEN as Google Play may send for long lists.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().removeIf(purchase -> purchase[0].equals(purchaseToken)) ? 0 : 8;
    }
}
