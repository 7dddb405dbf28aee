// Stand-in for the Amazon IAP SDK (billing, not served by any registry).
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE
}
