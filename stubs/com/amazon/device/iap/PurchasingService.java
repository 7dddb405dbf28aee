// Stand-in for the Amazon IAP SDK (billing, not served by any registry): answers each request at once
// by calling the registered listener. It answers unpaid (FAILED) unless a test's own call sets it paid.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PurchasingService {
    /** How many receipts one purchase updates answer carries at most. */
    static final int PAGE_SIZE = 1;
    private static final String SIGNED_IN_USER = "stub-user";

    private static PurchasingListener listener;
    private static String userId = SIGNED_IN_USER;
    private static boolean paid;
    private static final List<Receipt> receipts = new ArrayList<>();
    private static int receiptsSent;
    private static final Map<String, FulfillmentResult> fulfillments = new LinkedHashMap<>();

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static synchronized void getUserData() {
        listener.onUserDataResponse(new UserDataResponse(UUID.randomUUID().toString(), userId == null
                ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL, new UserData(userId)));
    }

    public static synchronized void purchase(String sku) {
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
        Receipt receipt = null;
        if (paid) {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, ProductType.CONSUMABLE, new Date());
            if (sku.trim().isEmpty()) {
                status = PurchaseResponse.RequestStatus.INVALID_SKU;
            } else {
                status = PurchaseResponse.RequestStatus.SUCCESSFUL;
                receipts.add(receipt);
            }
        }
        listener.onPurchaseResponse(new PurchaseResponse(status, new UserData(userId), receipt));
    }

    /** Answers with the kept receipts that were not sent yet, all of them again when reset is true. */
    public static synchronized void getPurchaseUpdates(boolean reset) {
        if (reset) {
            receiptsSent = 0;
        }
        int end = Math.min(receiptsSent + PAGE_SIZE, receipts.size());
        List<Receipt> page = new ArrayList<>(receipts.subList(receiptsSent, end));
        receiptsSent = end;
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(UUID.randomUUID().toString(),
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new UserData(userId), page, end < receipts.size()));
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        fulfillments.put(receiptId, result);
    }

    // What a test's own calls set and read.

    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Signs the given user in, or signs out with null. */
    public static synchronized void setUser(String user) {
        userId = user;
    }

    /** The fulfilment results that the app has notified, by receipt id. */
    public static synchronized Map<String, FulfillmentResult> getFulfillments() {
        return new LinkedHashMap<>(fulfillments);
    }

    /** Back to a new device: signed in, unpaid, no receipts. */
    public static synchronized void reset() {
        userId = SIGNED_IN_USER;
        paid = false;
        receipts.clear();
        receiptsSent = 0;
        fulfillments.clear();
    }
}
