/*
 * Keeps Google Play's purchase JSON and signature as given and reads the product id, payload and
 * token from the JSON; malformed JSON throws JSONException, while a missing key only leaves its
 * field at optString's default.
 */
package com.talrator.inappbillingunity;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned item: Google Play's purchase JSON and its signature. */
public class Purchase {
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }
}
