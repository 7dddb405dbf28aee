// Stand-in for the Amazon IAP SDK (billing, not served by any registry).
package com.amazon.device.iap.model;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus requestStatus;

    public ProductDataResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
