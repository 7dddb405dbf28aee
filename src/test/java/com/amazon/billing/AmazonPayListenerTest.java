/*
 * Before each test the store stub is reset, AsyncTasks run at once on the calling thread, and a
 * fresh stub pay server starts on a free port with C.payServerUrl pointed at it. A test launches
 * casinoV3, whose onCreate registers the listener and whose onResume asks the stub for user data
 * and purchase updates, then buys through the stub. It checks the fulfilment results the stub
 * recorded, the pending pays in the stub user's SharedPreferences and log lines. A second launch
 * in one test replays onResume to reach stored pays and later update pages.
 */
package com.amazon.billing;

import static android.os.Looper.getMainLooper;
import static com.amazon.device.iap.model.FulfillmentResult.FULFILLED;
import static com.amazon.device.iap.model.FulfillmentResult.UNAVAILABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.geaxgame.gcp.casinoV3;
import com.geaxgame.server.PayServer;
import com.geaxgame.util.C;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The listener's jobs, driven through casinoV3 as the app joins it, the stand-in store and the stand-in pay server. */
@RunWith(RobolectricTestRunner.class)
public class AmazonPayListenerTest {
    private PayServer payServer;

    @Before
    public void setUp() throws IOException {
        PurchasingService.reset();
        // Replaces AsyncTask's executor with a direct run, so background work ends before the stub
        // call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; use then points the app's verify URL at it.
        payServer = use(new PayServer(0));
    }

    @After
    public void tearDown() {
        // Stops whichever server the test left in place, since answerFail and the retry test swap
        // in new ones.
        payServer.stop();
    }

    private static PayServer use(PayServer server) {
        C.payServerUrl = server.getUrl();
        return server;
    }

    private static casinoV3 launch() {
        return Robolectric.buildActivity(casinoV3.class).setup().get();
    }

    private static int pendingPays() throws JSONException {
        // The stub signs in "stub-user", and the current user names the preferences file, so
        // pending pays are read from its amazon_pays entry; no entry counts as zero.
        String data = casinoV3.context.getSharedPreferences("stub-user", Context.MODE_PRIVATE).getString("amazon_pays", null);
        return data == null ? 0 : new JSONObject(data).getJSONArray("pendings").length();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    private static List<Object> fulfillments() {
        // Keeps the stub's notification order, as it records results in a LinkedHashMap; one
        // fulfilled purchase gives [FULFILLED].
        return List.copyOf(PurchasingService.getFulfillments().values());
    }

    @Test
    public void paidPurchaseIsVerifiedHandedToTheGameAndFulfilled() throws JSONException {
        launch();
        PurchasingService.setPaid(true);
        PurchasingService.purchase("chips_100");
        // Drains the main looper so work posted back to the UI thread is handled before the
        // checks.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(FULFILLED), fulfillments());
        assertEquals(0, pendingPays());
        // The game hook's data is the server's ok answer with the sku added.
        assertTrue(logged("C", "{\"status\":\"ok\",\"sku\":\"chips_100\"}"));
    }

    @Test
    public void unpaidPurchaseFulfilsNothing() throws JSONException {
        launch();
        PurchasingService.purchase("chips_100");
        assertEquals(List.of(), fulfillments());
        assertEquals(0, pendingPays());
    }

    @Test
    public void payBoughtWhileTheServerIsDownIsRetriedOnTheNextLaunch() throws Exception {
        // Keeps the first server's port, since the greedy pattern drops everything up to the last
        // colon: a URL ending in ":41234" gives 41234.
        int port = Integer.parseInt(payServer.getUrl().replaceAll(".*:", ""));
        payServer.stop();
        launch();
        PurchasingService.setPaid(true);
        PurchasingService.purchase("chips_100");
        // With no server listening the verify request fails, so nothing is fulfilled and the pay
        // is stored as pending.
        assertEquals(List.of(), fulfillments());
        assertEquals(1, pendingPays());

        // The same port keeps C.payServerUrl valid without calling use; the next launch's purchase
        // updates bring the stored pay back to be verified.
        payServer = new PayServer(port);
        launch();
        assertEquals(List.of(FULFILLED), fulfillments());
        assertEquals(0, pendingPays());
    }

    @Test
    public void failAnswerKeepsThePayPendingOnlyForAServerError() throws Exception {
        launch();
        PurchasingService.setPaid(true);
        // A fail answer with msg "500" keeps the pay pending, while another msg such as "bad
        // receipt" drops it, so the count stays at 1.
        answerFail("500");
        PurchasingService.purchase("chips_100");
        assertEquals(1, pendingPays());

        answerFail("bad receipt");
        PurchasingService.purchase("chips_100");
        assertEquals(1, pendingPays()); // the first pay alone stays
    }

    private void answerFail(String msg) throws IOException {
        payServer.stop();
        payServer = use(new PayServer(0) {
            @Override
            protected String answer(String receiptId) {
                // Every receipt gets the same fail answer, whether or not it was credited before.
                return "{\"status\":\"fail\",\"msg\":\"" + msg + "\"}";
            }
        });
    }

    @Test
    public void invalidSkuIsNotifiedUnavailable() {
        launch();
        PurchasingService.setPaid(true);
        // A blank sku makes the stub answer INVALID_SKU with a receipt it does not keep, which the
        // listener must mark UNAVAILABLE.
        PurchasingService.purchase(" ");
        assertEquals(List.of(UNAVAILABLE), fulfillments());
    }

    @Test
    public void purchaseUpdatesAskForEveryPage() {
        launch();
        PurchasingService.setPaid(true);
        PurchasingService.purchase("chips_100");
        // With a page size of one, the next launch's first updates answer carries one receipt and
        // reports more, so both are logged only if the listener asks again.
        PurchasingService.purchase("chips_500");

        launch();
        for (String receiptId : PurchasingService.getFulfillments().keySet()) {
            assertTrue(logged("Amazon-IAP", "Receipt(" + receiptId));
        }
    }

    @Test
    public void failedUserDataLeavesTheUserUnknown() {
        // A null user makes the stub's user data answer FAILED.
        PurchasingService.setUser(null);
        assertNull(launch().getCurrentUser());
        assertTrue(logged("Amazon-IAP", "Unable to get user ID"));
    }
}
