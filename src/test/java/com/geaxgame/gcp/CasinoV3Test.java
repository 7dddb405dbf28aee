/*
 * Launches casinoV3 once against a freshly reset store stub, with AsyncTasks run at once on the
 * calling thread, and checks that the launch took the stub's signed-in user and that a successful
 * purchase-updates answer was logged under the Amazon-IAP tag.
 */
package com.geaxgame.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The start: README's start command runs this class alone and prints the app's log. */
@RunWith(RobolectricTestRunner.class)
public class CasinoV3Test {
    @Test
    public void launchGetsTheUserAndThePurchaseUpdates() {
        PurchasingService.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        casinoV3 activity = Robolectric.buildActivity(casinoV3.class).setup().get();

        // The stub signs in "stub-user" unless a test calls setUser.
        assertEquals("stub-user", activity.getCurrentUser());
        assertTrue(ShadowLog.getLogsForTag("Amazon-IAP").stream()
                .anyMatch(log -> log.msg.equals("onPurchaseUpdatesResponse is successful")));
    }
}
