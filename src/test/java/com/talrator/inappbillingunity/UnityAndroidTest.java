/*
 * Drives UnityAndroid from Unity's side through UnityHostExample, against StandInBillingService,
 * and checks the messages the plug-in sends to Unity, which the UnityPlayer stub writes to the
 * log. Each test starts a fresh game and key pair and stops billing afterwards; the store signs
 * purchases only once a test gives it a private key.
 */
package com.talrator.inappbillingunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class UnityAndroidTest {
    /**
     * Every message goes to game object SdkResponse, method Message, and its text starts with an
     * event name and a '!'.
     */
    private static final String UNITY = "SdkResponse.Message: ";
    private final UnityHostExample host = new UnityHostExample();
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        host.startGame();
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping clears UnityAndroid's helper, as the first test checks, so the next test sets
        // up anew.
        host.unity(UnityAndroid::StopInAppBilling);
    }

    private void start() throws Exception {
        host.unity(() -> UnityAndroid.StartInAppBilling(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)));
    }

    private String last() {
        return host.messages().get(host.messages().size() - 1);
    }

    private long count(String event) {
        return host.messages().stream().filter(m -> m.startsWith(UNITY + event + "!")).count();
    }

    @Test
    public void startSetsUpOnceUntilStopAndFailsWithoutGooglePlay() throws Exception {
        start();
        // Setup's IabResult arrives as JSON: response 0 from the store's in-app check and the
        // message Setup.
        assertEquals(UNITY + "OnIabSetupFinished!{\"mResponse\":0,\"mMessage\":\"Setup\"}", last());
        IabHelper helper = UnityAndroid.mHelper;
        start();
        assertSame(helper, UnityAndroid.mHelper);
        // A second start keeps the same helper and sends no second setup message.
        assertEquals(1, host.messages().size());

        host.unity(UnityAndroid::StopInAppBilling);
        assertNull(UnityAndroid.mHelper);
        assertEquals(1, shadowOf(host.game.getApplication()).getUnboundServiceConnections().size());
        start();
        assertEquals(2, count("OnIabSetupFinished"));

        host.unity(UnityAndroid::StopInAppBilling);
        // bindService now returns false, so IabHelper posts response 3, reported as a setup error.
        shadowOf(host.game.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        start();
        assertTrue(last().startsWith(UNITY + "OnIabSetupError!{\"mResponse\":3,"));
    }

    @Test
    public void buyNeedsPaymentAndAValidSignature() throws Exception {
        start();
        SubActivity sub = host.buy("coins", "payload-1");
        // Without a signing key the store answers 1, user canceled, and SubActivity still
        // finishes.
        assertTrue(last().startsWith(UNITY + "OnPurchaseError!{\"mResponse\":1,"));
        assertTrue(sub.isFinishing());

        host.store.signingKey = keys.getPrivate();
        sub = host.buy("coins", "payload-1");
        Bundle owned = host.store.getPurchases(3, "", "inapp", null);
        assertEquals(UNITY + "OnPurchaseFinished!payload-1|" + owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0)
                + "|" + owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0), last());
        assertTrue(sub.isFinishing());

        // A key that doesn't match the plug-in's public key makes verification fail, so the
        // purchase reports 6 though the store keeps gems as owned.
        host.store.signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        host.buy("gems", "payload-2");
        assertTrue(last().startsWith(UNITY + "OnPurchaseError!{\"mResponse\":6,"));
        host.unity(UnityAndroid::RestoreTransactions);
        host.unity(() -> UnityAndroid.Consume("gems"));
        // Restore drops gems for its bad signature and Consume of gems sends nothing, leaving
        // coins' one inventory message last.
        assertEquals(1, count("OnQueryInventoryFinished"));
        assertTrue(last().startsWith(UNITY + "OnQueryInventoryFinished!payload-1|"));
    }

    @Test
    public void ownedPurchasesAreRestoredUntilConsumed() throws Exception {
        host.store.signingKey = keys.getPrivate();
        start();
        host.buy("coins", "payload-1");
        host.buy("gems", "payload-2");
        host.unity(UnityAndroid::RestoreTransactions);
        assertEquals(2, count("OnQueryInventoryFinished"));

        host.unity(() -> UnityAndroid.Consume("coins"));
        host.unity(() -> UnityAndroid.Consume("coins"));
        // The second consume of coins sends no second message.
        assertEquals(1, count("OnConsumeFinished"));
        assertEquals(UNITY + "OnConsumeFinished!coins", last());
        host.unity(UnityAndroid::RestoreTransactions);
        // After consuming coins, a restore reports only gems, one more message.
        assertEquals(3, count("OnQueryInventoryFinished"));
    }

    @Test
    public void subActivityFinishesOnAnotherRequestCode() throws Exception {
        start();
        SubActivity sub = host.openPurchase("coins", "payload-1");
        int sent = host.messages().size();
        // A result for another request code with null data must still finish SubActivity and send
        // nothing.
        shadowOf(sub).callOnActivityResult(SubActivity.RC_REQUEST + 1, Activity.RESULT_OK, null);
        host.idle();
        assertTrue(sub.isFinishing());
        assertEquals(sent, host.messages().size());
    }
}
