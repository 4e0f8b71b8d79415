/*
 * Keeps pills in an insertion-ordered map keyed by code, guarded by one lock object that
 * subclasses also use. The map is created lazily on first read, replaced by setPills or loadFile,
 * and dropped by clear so that the next read starts empty. Lookups by name or tag copy the values
 * into a list and scan it in order, returning the first match or null.
 */
package com.evvotec.digipill.droid;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class PillRepository {

    LinkedHashMap<String, DigiPill> pills;
    protected Object lock = new Object();

    public DigiPill getPillById(final String code) {
        synchronized (lock) {
            return getPills().get(code);
        }
    }

    /**
     * Reads a serialized object through DialogHelper.loadObject and keeps it only if it is a
     * LinkedHashMap; otherwise the current map stays as it was.
     */
    protected void loadFile(final Context context, final String filename) {
        Object savedPills = DialogHelper.loadObject(context, filename);
        if (savedPills instanceof LinkedHashMap<?, ?>) {
            pills = (LinkedHashMap<String, DigiPill>) savedPills;
        }
    }

    /**
     * A null argument is ignored. The old map is emptied before it is replaced, so a map obtained
     * earlier from getPills reads as empty afterwards.
     */
    protected void setPills(final LinkedHashMap<String, DigiPill> pills) {
        if (pills != null) {
            synchronized (lock) {
                if (this.pills != null) {
                    this.pills.clear();
                }
                this.pills = pills;
            }
        }
    }

    public DigiPill findByName(String name) {
        synchronized (lock) {

            // Only the text after the last dot is compared, on both sides: "a.b.Focus" matches a
            // pill whose id is "x.Focus" or "Focus". Pills with no id are skipped.
            if (name.contains(".")) {
                name = name.substring(name.lastIndexOf(".") + 1);
            }

            DigiPill pill = null;

            List<DigiPill> list = getPillList();
            for (int i = 0; i < list.size(); i++) {
                pill = list.get(i);

                if (pill.getPillId() != null) {
                    String pillName = pill.getPillId();
                    if (pillName.contains(".")) {
                        pillName = pillName.substring(pillName.lastIndexOf(".") + 1);
                    }
                    if (pillName.equals(name)) {
                        return pill;
                    }
                }
            }

            pill = null;
            return pill;
        }
    }

    public void reset() {
        clear();
    }

    public DigiPill findByTag(String tag) {
        synchronized (lock) {

            if (tag.contains(".")) {
                tag = tag.substring(tag.lastIndexOf('.') + 1);
            }

            DigiPill pill = null;

            List<DigiPill> list = getPillList();
            for (int i = 0; i < list.size(); i++) {
                pill = list.get(i);

                String pillTag = pill.getProductId();
                if (pillTag.contains(".")) {
                    pillTag = pillTag.substring(pillTag.lastIndexOf('.') + 1);
                }
                if (pillTag.equals(tag)) {
                    return pill;
                }
            }

            pill = null;
            return pill;
        }
    }

    /**
     * Creates and stores an empty map when none exists, so callers never get null.
     */
    protected LinkedHashMap<String, DigiPill> getPills() {
        LinkedHashMap<String, DigiPill> thePills = pills;
        if (thePills == null) {
            thePills = new LinkedHashMap<String, DigiPill>();

            synchronized (lock) {
                pills = thePills;
            }
        }
        return thePills;
    }

    public List<DigiPill> getPillList() {
        synchronized (lock) {
            List<DigiPill> thePills = new ArrayList<DigiPill>(getPills().size());
            for (DigiPill pill : getPills().values()) {
                thePills.add(pill);
            }
            return thePills;
        }
    }

    public int size() {
        return getPills().size();
    }

    /**
     * Setting the field to null after clearing makes the next getPills create a new empty map.
     */
    protected void clear() {
        synchronized (lock) {
            if (pills != null) {
                pills.clear();
                pills = null;
            }
        }
    }
}
