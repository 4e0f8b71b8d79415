/*
 * Wraps the app's private shared preferences, stored under the DigipillApplication class name, as
 * typed getters and setters for purchase and settings flags. Every setter stages its change in one
 * editor held in a field, so nothing is persisted until commitEdits runs. Getters read the stored
 * preferences directly, so they do not see edits that are still uncommitted. clearPurchaseState
 * drops the purchase-related keys, and drops the offset and user id keys only when the build's
 * default store is the Amazon one.
 */
package com.evvotec.digipill.droid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.amazon.inapp.purchasing.Offset;

public class AppSettings {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public AppSettings(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences(DigipillApplication.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * The editor is created on first use and then reused, so all setters write into the same
     * editor that commitEdits persists.
     */
    private SharedPreferences.Editor getEditor() {
        if (this.editor == null) {
            this.editor = this.preferences.edit();
        }
        return this.editor;
    }

    /**
     * Writes synchronously everything staged so far. If no setter has run, the editor is still
     * null and nothing happens.
     */
    public void commitEdits() {
        if (this.editor != null) {
            this.editor.commit();
        }
    }

    // APP VERSION
    public void setAppVersion(int appVersion) {
        getEditor().putInt("app_version", appVersion);
    }

    public int getAppVersion() {
        // -1 means no version has been stored yet.
        return this.preferences.getInt("app_version", -1);
    }

    //CHECKED DATE
    public void setCheckedDate(long checkedDate) {
        getEditor().putLong("CheckedDate", checkedDate);
    }

    // AMAZON PURCHASES UPDATE OFFSET
    public void setPurchasesUpdateOffset(com.amazon.inapp.purchasing.Offset offset) {
        // A null offset is stored as BEGINNING, which matches the default that
        // getPurchasesUpdateOffset returns for a missing key.
        if (offset == null) {
            offset = com.amazon.inapp.purchasing.Offset.BEGINNING;
        }
        getEditor().putString("amazon_purchases_update_offset", offset.toString());
    }

    // AMAZON USER ID
    public void setAmazonUserId(String amazonUserId) {
        // A null or empty id removes the key, so getAmazonUserId then returns null rather than an
        // empty string.
        if (TextUtils.isEmpty(amazonUserId)) {
            getEditor().remove("amazon_user_id");
        } else {
            getEditor().putString("amazon_user_id", amazonUserId);
        }
    }

    // TRANSACTIONS INITIALIZED
    public void setTransactionsInitialized(boolean transactionsInitialized) {
        getEditor().putBoolean("transactions_initialized", transactionsInitialized);
    }

    // CLEAR PURCHASE STATE
    public void clearPurchaseState() {
        SharedPreferences.Editor editor = getEditor();
        editor.remove("CheckedDate");
        editor.remove("transactions_initialized");
        editor.remove("fb_post_automatically");

        // The store-specific keys are cleared only for the Amazon build.
        if (Constants.BuildStore.AMAZON.equals(Constants.defaultStore)) {
            editor.remove("amazon_purchases_update_offset");
            editor.remove("amazon_user_id");
        }
    }

    // Terms and conditions accepted flag
    public void setTcAccepted(boolean accepted) {
        getEditor().putBoolean("tc_accepted", accepted);
    }

    // Post to Facebook automatically
    public void setFbPostAutomatically(boolean autoFb) {
        getEditor().putBoolean("fb_post_automatically", autoFb);
    }

    public boolean isTransactionsInitialized() {
        return this.preferences.getBoolean("transactions_initialized", false);
    }

    public boolean isTcAccepted() {
        return this.preferences.getBoolean("tc_accepted", false);
    }

    public boolean isFbPostAutomatically() {
        return this.preferences.getBoolean("fb_post_automatically",false);
    }

    public String getAmazonUserId() {
        return this.preferences.getString("amazon_user_id", null);
    }

    public Offset getPurchasesUpdateOffset() {
        String offset = this.preferences.getString("amazon_purchases_update_offset", null);
        // The stored text is parsed back through Offset.fromString, and a missing key gives
        // BEGINNING.
        return offset == null ? Offset.BEGINNING : Offset.fromString(offset);
    }
}
