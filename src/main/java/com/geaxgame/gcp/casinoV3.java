package com.geaxgame.gcp;

import android.app.Activity;
import android.os.Bundle;

import com.amazon.billing.AmazonPayListener;
import com.amazon.device.iap.PurchasingService;

public class casinoV3 extends Activity {
    public static casinoV3 context;
    private volatile String currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        PurchasingService.registerListener(this, new AmazonPayListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(false);
    }

    /** The Amazon user id; it names the SharedPreferences file of the user's pending pays. */
    public String getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    /** Runs the task on the game's thread; with no GL view in this project, that is the UI thread. */
    public void runOnGLThread(Runnable task) {
        runOnUiThread(task);
    }
}
