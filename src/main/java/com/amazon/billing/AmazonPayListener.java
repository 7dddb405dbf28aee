/*
 * Handles Amazon in-app purchasing callbacks and, for consumable purchases, checks each receipt
 * with a remote server before telling the purchasing service the item is fulfilled. Purchase and
 * user-data responses are passed to AsyncTasks, so the HTTP request and the preference writes run
 * off the callback thread. Before contacting the server, verify records the receipt as a pending
 * pay under "amazon_pays" in a preferences file named after the activity's current user id. A
 * definite server answer removes the entry through finishPay; a network error or a "500" failure
 * keeps it. The first successful user-data response replays every stored pending pay.
 */
package com.amazon.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.geaxgame.gcp.casinoV3;
import com.geaxgame.util.C;
import com.geaxgame.util.CrashHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPayListener implements PurchasingListener {
	private static final String TAG = "Amazon-IAP";
    /**
     * Holds the current user id, which also names the SharedPreferences file that every
     * pending-pay read and write uses.
     */
    private casinoV3 activity;
    /**
     * Set on the first successful user-data response, so pending pays are replayed at most once
     * per listener instance.
     */
    private boolean retryed = false;

    public AmazonPayListener(casinoV3 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        Log.v(TAG, "onProductDataResponse recieved");
        Log.v(TAG, "ProductDataResponseStatus:" + response.getRequestStatus());
    }

    
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus() + ") userId (" + response.getUserData().getUserId() + ")");

        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                Log.d(TAG, "onPurchaseUpdatesResponse is successful");
                for (final Receipt receipt : response.getReceipts()) {
                	Log.d(TAG, receipt.toString());
                }

                // Passing false asks for the updates after the set just returned, which arrive
                // through another call to this method.
                if (response.hasMore()) {
                	PurchasingService.getPurchaseUpdates(false);
                }
                break;

            case FAILED:
            // These statuses are only logged here; no new request is issued.
            case NOT_SUPPORTED:
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                break;
        }
    }

    
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        Log.v(TAG, "onPurchaseResponse recieved");
        Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getRequestStatus());
        // verify makes a blocking HTTP request, so the response is handled on the task's
        // background thread.
        new PurchaseAsyncTask().execute(purchaseResponse);
    }
    

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        Log.v(TAG, "onGetUserIdResponse recieved: Response -" + response);
        Log.v(TAG, "RequestId:" + response.getRequestId());
        Log.v(TAG, "IdRequestStatus:" + response.getRequestStatus());
        new GetUserIdAsyncTask().execute(response);
    }
    
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
    	
    	@Override
		protected Boolean doInBackground(final PurchaseResponse... purchaseResponses) {
			Log.d(TAG, "doInBackground");

    		final PurchaseResponse purchaseResponse = purchaseResponses[0]; //The AsyncTask is fired with a single PurchaseResponse object.
    		
    		//The onPurchaseResponse may come with a different userId than the current one.
    		final String currentUserId = activity.getCurrentUser();
    		final UserData userData = purchaseResponse.getUserData();
    		// The user must be switched before verify, because putPendingPay and finishPay choose
    		// the preferences file from the current user id.
    		if (!userData.getUserId().equals(currentUserId)) {
                activity.setCurrentUser(userData.getUserId());
    		}
    		    		
    		Log.d(TAG, "before purchaseResponse.getRequestStatus()");
    		final Receipt receipt = purchaseResponse.getReceipt();
    		// SUCCESSFUL and ALREADY_PURCHASED return true whether or not the server check passed.
    		// Only CONSUMABLE receipts are checked; other product types are only logged.
    		switch (purchaseResponse.getRequestStatus()) {
            	case SUCCESSFUL:
            		// only consumables are verified and fulfilled
            		switch (receipt.getProductType()) {
            		case CONSUMABLE:
                    	Log.d(TAG, "before verify");
                    	// verify returns true for "ok" and for any "fail" other than "500", so
                    	// fulfillment is reported in both cases.
                    	if (verify(purchaseResponse)) {
                    		PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    	} else {
                    		Log.d(TAG, "verify failed");
                    	}
            			break;

            		}

                    Log.d(TAG, "printReceipt");
                    printReceipt(purchaseResponse.getReceipt());

            		return true;

            	// Handled like SUCCESSFUL, except that a failed check is not logged.
            	case ALREADY_PURCHASED:
                    switch (receipt.getProductType()) {
                    case CONSUMABLE:
                    	Log.d(TAG, "before verify");
                    	if (verify(purchaseResponse)) {
                    		PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    	}
                    	break;
                    }

                    Log.d(TAG, "printReceipt");
                    printReceipt(purchaseResponse.getReceipt());

        			return true;

            	case INVALID_SKU:
                    Log.v(TAG, "INVALID_SKU");
                    // Reports the receipt as UNAVAILABLE instead of FULFILLED and returns false.
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
        			return false;
        			                    
            	// These statuses return false without reporting anything to the purchasing
            	// service.
            	case NOT_SUPPORTED:
        			return false;
            	case FAILED:
        			return false;
            	default:
        			return false;
            }

    	}
    }

    private class GetUserIdAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final UserDataResponse... responses) {                
            final UserDataResponse response = responses[0];
            boolean getUserIdSuccessful = false;
        	
            if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
                final UserData userData = response.getUserData();
                final String userId = userData.getUserId();
                // Setting the user first makes retryPendingPays read the preferences file of this
                // user.
                activity.setCurrentUser(userId);

                // Only the first successful response triggers the replay; later user-data
                // responses just update the user id.
                if (retryed == false) {
                	retryed = true;
                	retryPendingPays();
                }
                
                getUserIdSuccessful = true;
            } else {
                Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
            }
            return getUserIdSuccessful;
        }
    }
    
    private SharedPreferences getSharedPreferencesForCurrentUser() {
    	// Each user id gets its own file, so pending pays stored under one user are not seen after
    	// switching to another.
    	return casinoV3.context.getSharedPreferences(activity.getCurrentUser(), Context.MODE_PRIVATE);
    }
    
    private SharedPreferences.Editor getSharedPreferencesEditor() {
    	return getSharedPreferencesForCurrentUser().edit();
    }

    /**
     * Replays every stored pending pay. For example, a stored value
     * {"pendings":[{"url":"u1","receiptId":"r1","sku":"s1"}]} retries u1, and on success it
     * reports r1 as fulfilled.
     */
    private void retryPendingPays() {
    	Log.d(TAG, "retryPendingPays");
    	
        SharedPreferences prefs = getSharedPreferencesForCurrentUser();
        String dataStr = prefs.getString("amazon_pays", null);
        JSONArray pendingPays;

        try {
        	if (dataStr == null) {
        		pendingPays = new JSONArray();
        	} else {
        		pendingPays = new JSONObject(dataStr).getJSONArray("pendings");
        	}

            // pendingPays was parsed before the loop, so entries that finishPay removes from
            // storage do not shift the indices used here. A JSONException in any entry stops the
            // loop for the rest.
            for (int index = 0; index < pendingPays.length(); ++index) {
            	JSONObject jPurchase = pendingPays.getJSONObject(index);
            	final String receiptId = jPurchase.getString("receiptId");
            	final String url = jPurchase.getString("url");
            	final String sku = jPurchase.getString("sku");
            	Log.d(TAG, "retry url = " + url);
            	if (verifyAtServer(url, sku)) {
            		PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            		Log.d(TAG, "success");
            	} else {
            		Log.d(TAG, "failed");
            	}
            }
        } catch (JSONException e) {
        	CrashHandler.getInstance().logException(e);
        }
    }

    public boolean verify(PurchaseResponse purchaseResponse) {
    	final UserData userData = purchaseResponse.getUserData();
    	final Receipt receipt = purchaseResponse.getReceipt();
    	// The URL is built from the receipt id and the user id. It is both the request target and
    	// the key used to remove the pending entry later.
    	final String url = C.getAmazonPayUrl(receipt.getReceiptId(), userData.getUserId());
    	Log.d(TAG, "verify url = " + url);

    	// The entry is stored before the request, so a failed or interrupted check leaves it for
    	// retryPendingPays to replay.
    	putPendingPay(url, purchaseResponse);
    	return verifyAtServer(url, receipt.getSku());
    }
    
    /**
     * Gives a definite result only for an HTTP 200 whose JSON body has a "status" field. It
     * returns true when the entry has been removed from storage.
     */
    private boolean verifyAtServer(String url, final String sku) {
    	Log.d(TAG, "verifyAtServer");
    	
    	HttpGet httpRequest = new HttpGet(url);
		// A new client is created on each call, and the request runs on the calling background
		// thread.
		HttpClient httpclient = new DefaultHttpClient();

		try {
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == 200) {
	  			String strResult = EntityUtils.toString(httpResponse.getEntity());
				final JSONObject obj = new JSONObject(strResult);
				final String status = obj.getString("status");
				if (status.equals("ok")) {
				    // The sku is added to the parsed response before the runnable captures obj, so
				    // the GL-thread callback receives it in the JSON string.
				    obj.put("sku", sku);
					casinoV3.context.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							C.androidPaymentSucceed(obj.toString());
						}
					});
			    	
					// The pending entry is removed right after the callback is queued, not after
					// it has run.
					finishPay(url);
					return true;
				} else if (status.equals("fail")) {
					final String msg = obj.getString("msg");
					// "500" means a server-side error: keep the pay pending for a retry
					if (!"500".equals(msg)) {
						// Any other failure message is treated as final: the entry is dropped, and
						// the caller reports fulfillment.
						finishPay(url);
						return true;
					}
				}
			}
		} catch (ClientProtocolException e) {
			CrashHandler.getInstance().logException(e);
		} catch (IOException e) {
			CrashHandler.getInstance().logException(e);
		} catch (JSONException e) {
			CrashHandler.getInstance().logException(e);
		}
        // A non-200 reply, an unknown status, a "500" failure or any caught exception leaves the
        // entry stored and returns false.
        return false;
    }

    /**
     * Appends the entry without looking for an earlier one with the same url. finishPay removes
     * every entry whose url matches, so repeated entries are cleared together.
     */
    private void putPendingPay(String url, PurchaseResponse purchaseResponse) {
    	try {
	        SharedPreferences prefs = getSharedPreferencesForCurrentUser();
	        String dataStr = prefs.getString("amazon_pays", null);
	        JSONObject jsonData;
	        JSONArray pendingPays;

	        if (dataStr == null) {
	    		jsonData = new JSONObject();
	    		pendingPays = new JSONArray();
	        } else {
	        	jsonData = new JSONObject(dataStr);
	        	// Stored data without a "pendings" array throws a JSONException. It is reported
	        	// through CrashHandler and nothing is written.
	        	pendingPays = jsonData.getJSONArray("pendings");
	        }
    		JSONObject newPending = new JSONObject();
    		final Receipt receipt = purchaseResponse.getReceipt();
    		String receiptId = receipt.getReceiptId();
    		String sku = receipt.getSku();
    		
    		newPending.put("url", url);
    		newPending.put("receiptId", receiptId);
    		newPending.put("sku", sku);
    		pendingPays.put(newPending);
    		
    		jsonData.put("pendings", pendingPays);

    		// commit writes synchronously; that is acceptable here because this runs on the
    		// AsyncTask thread.
    		getSharedPreferencesEditor().putString("amazon_pays", jsonData.toString()).commit();
    		
    	} catch (JSONException e) {
    		CrashHandler.getInstance().logException(e);
    	}
    }
    
    /**
     * Rewrites the pending list with every entry whose url differs from the given one. A url that
     * is not stored leaves the list unchanged, but it is still written back.
     */
    private void finishPay(String url) {
    	Log.d(TAG, "finishPay");
    	
        SharedPreferences prefs = getSharedPreferencesForCurrentUser();
        String dataStr = prefs.getString("amazon_pays", null);
        JSONObject jsonData;
        JSONArray pendingPays;

        try {
        	if (dataStr == null) {
        		jsonData = new JSONObject();
        		pendingPays = new JSONArray();
        	} else {
        		jsonData = new JSONObject(dataStr);
        		pendingPays = jsonData.getJSONArray("pendings");
        	}

            List<JSONObject> newPendings = new ArrayList<JSONObject>();
            for (int index = 0; index < pendingPays.length(); ++index) {
            	JSONObject jPurchase = pendingPays.getJSONObject(index);
            	if (!url.equals(jPurchase.getString("url")))
            		newPendings.add(jPurchase);
            }
            // A new array is built from the kept entries, because the old array is not edited in
            // place.
            pendingPays = new JSONArray(newPendings);
            
    		jsonData.put("pendings", pendingPays);

    		Log.d(TAG, "getSharedPreferencesEditor().putString");
    		getSharedPreferencesEditor().putString("amazon_pays", jsonData.toString()).commit();
        } catch (JSONException e) {
        	CrashHandler.getInstance().logException(e);
        }
    }

    private void printReceipt(final Receipt receipt) {
        // Logs only; it is called after the purchase has been handled, whatever the verification
        // result.
        Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s PurchaseDate: %s", receipt.getProductType(), receipt.getSku(), receipt.getPurchaseDate()));
    }
}
