/*
 * Stand-in for Amazon's in-app purchasing SDK, which is served by no registry here and talks to
 * the Amazon Appstore. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public class Item {
    public enum ItemType {
        CONSUMABLE,
        ENTITLED,
        SUBSCRIPTION
    }
}
