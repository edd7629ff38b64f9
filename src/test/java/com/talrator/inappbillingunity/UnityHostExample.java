/*
 * Plays Unity's side in Robolectric: a built activity becomes Unity's current activity,
 * StandInBillingService is bound as Play's billing service, and each plug-in call runs on a single
 * worker thread, as Unity's own thread would. After each call the main looper is drained so posted
 * listener results turn into Unity messages, which are echoed to standard output. run() goes
 * through setup, buy, consume, restore and stop once.
 */
package com.talrator.inappbillingunity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/** Plays the Unity game's part; the tests reuse its steps. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private final ExecutorService unityThread = Executors.newSingleThreadExecutor();
    /**
     * Index of the first log line not yet echoed; it survives across idle calls, so each line
     * prints once.
     */
    private int printed;
    Activity game;
    StandInBillingService store;

    @Test
    public void run() throws Exception {
        startGame();
        unity(() -> UnityAndroid.StartInAppBilling("base64 public key from the Play Console"));
        buy("coins", "payload-1");
        unity(() -> UnityAndroid.Consume("coins"));
        unity(UnityAndroid::RestoreTransactions);
        unity(UnityAndroid::StopInAppBilling);
    }

    void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        UnityAndroid.setActivity(null); // forgets an earlier test's game
        store = new StandInBillingService(game.getApplication());
        // Binding to Play's package now reaches this store in-process.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** Calls the plug-in on Unity's thread, then runs the main thread's posts. */
    void unity(Runnable call) throws Exception {
        // get() waits for the call and rethrows its exception, wrapped, so a failing call fails
        // the test.
        unityThread.submit(call).get();
        idle();
    }

    SubActivity openPurchase(String productId, String payload) throws Exception {
        unity(() -> UnityAndroid.PurchaseItem(productId, payload));
        // PurchaseItem is expected to start a SubActivity from the game; it is built from that
        // started intent.
        return Robolectric.buildActivity(SubActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /** As the purchase screen, hands the answer that the buy intent carries to SubActivity. */
    SubActivity buy(String productId, String payload) throws Exception {
        SubActivity sub = openPurchase(productId, payload);
        IntentSenderRequest request = shadowOf(sub).getLastIntentSenderRequest();
        // The saved intent is the store's answer that the buy intent carried.
        Intent answer = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // Delivered with the request code SubActivity used, as RESULT_OK.
        shadowOf(sub).callOnActivityResult(request.requestCode, Activity.RESULT_OK, answer);
        idle();
        return sub;
    }

    List<String> messages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = messages();
        for (; printed < messages.size(); printed++) {
            System.out.println(messages.get(printed));
        }
    }
}
