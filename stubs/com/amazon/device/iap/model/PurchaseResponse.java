// Stand-in for the Amazon IAP SDK (billing, not served by any registry).
package com.amazon.device.iap.model;

/**
 * Unlike the SDK's PurchaseResponse, this stub has no getRequestId.
 */
public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;
    private final UserData userData;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, UserData userData, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
