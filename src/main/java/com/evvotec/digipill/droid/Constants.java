/*
 * A mutable static switch: tests set it to AMAZON per case, and Host.setUp puts it back to GOOGLE.
 */
package com.evvotec.digipill.droid;

/**
 * Build-wide choices.
 */
public class Constants {
    public enum BuildStore {
        GOOGLE,
        AMAZON
    }

    /**
     * The store this build sells through.
     */
    public static BuildStore defaultStore = BuildStore.GOOGLE;
}
