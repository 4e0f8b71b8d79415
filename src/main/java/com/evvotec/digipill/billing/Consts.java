/*
 * Shared billing vocabulary for the store purchasers: ResponseCode names the outcome of one store
 * request, and PurchaseState names the state of one purchase.
 */
package com.evvotec.digipill.billing;

/**
 * Billing codes shared by the stores' purchasers.
 */
public class Consts {

    public enum ResponseCode {
        RESULT_OK,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_ERROR
    }

    public enum PurchaseState {
        PURCHASED,
        CANCELED
    }

    /**
     * The store's licence key for this app. None is known here, so this is an empty placeholder.
     */
    public static String getPublicKey() {
        return "";
    }
}
