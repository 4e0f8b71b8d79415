/*
 * Keeps the user's own pills plus a map from pill code to downloaded file path, each loaded from
 * its saved file in the constructor and written back by savePills and saveDownloads. Pills use the
 * base lock and downloads use downloadLock; no method here holds both at once. A download entry
 * can only be set for a code present in the pills map, and removing a pill drops its download
 * entry too.
 */
package com.evvotec.digipill.droid;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class UserPillRepository extends PillRepository {

    private LinkedHashMap<String, String> downloads;
    private Object downloadLock = new Object();

    public UserPillRepository(final Context context) {

        // Load local pills
        loadFile(context, "mypills.dat");

        // Load local downloaded pills
        Object savedDownloads = DialogHelper.loadObject(context, "mydownloadedpills.dat");
        // A saved object of another type, or no file at all, leaves downloads null; getDownloads
        // then creates an empty map.
        if (savedDownloads instanceof HashMap<?, ?>) {
            downloads = (LinkedHashMap<String, String>) savedDownloads;
        }
    }

    protected LinkedHashMap<String, String> getDownloads() {
        LinkedHashMap<String, String> theDownloads = downloads;
        if (theDownloads == null) {
            theDownloads = new LinkedHashMap<String, String>();
            synchronized (downloadLock) {
                downloads = theDownloads;
            }
        }
        return theDownloads;
    }

    public void addPill(final DigiPill pill) {
        synchronized (lock) {
            getPills().put(pill.getPillKey(), pill);
        }
    }

    public void setDownload(final String code, final String filepath) {
        DigiPill pill = getPillById(code);

        if (pill != null) {
            synchronized (downloadLock) {
                // A null or empty path clears the entry, so passing "" undoes a download.
                if (TextUtils.isEmpty(filepath)) {
                    getDownloads().remove(code);
                } else {
                    getDownloads().put(code, filepath);
                }
            }
        }
    }

    public boolean savePills(final Context context) {
        synchronized (lock) {
            return DialogHelper.saveObject(context, "mypills.dat", getPills());
        }
    }

    public boolean saveDownloads(final Context context) {
        synchronized (downloadLock) {
            return DialogHelper.saveObject(context, "mydownloadedpills.dat", getDownloads());
        }
    }

    public void removePill(final String code) {
        DigiPill pill = null;
        synchronized (lock) {
            pill = getPills().remove(code);
        }
        if (pill != null) {
            synchronized (downloadLock) {
                // Downloads are keyed by code and addPill stores pills under getPillKey, so the
                // removed pill's key is the same code.
                getDownloads().remove(pill.getPillKey());
            }
        }
    }

    public boolean isDownloaded(final String code) {
        synchronized (downloadLock) {
            return getDownloads().containsKey(code);
        }
    }

    public String getDownload(final String code) {
        synchronized (downloadLock) {
            return getDownloads().get(code);
        }
    }
}
