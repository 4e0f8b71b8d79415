/*
 * Serves a pill catalogue parsed from the bundled json/pills.json asset, keyed by each pill's key
 * in file order. The constructor fills it through the loadFile hook, which here ignores its
 * filename and parses the asset. reload parses the asset again and swaps the new map in under the
 * base class lock, and reset clears it through the base class.
 */
package com.evvotec.digipill.droid;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.List;

public class AssetPillRepository extends PillRepository {

    private static String TAG = AssetPillRepository.class.getName();

    private Context context = null;

    public AssetPillRepository(final Context context) {
        this.context = context;
        loadFile(context, "pillstore.dat");
    }

    /**
     * Parses the asset into a fresh map; a duplicate key keeps the later pill at the earlier one's
     * position. An IOException is rethrown unchecked, so a missing asset fails the caller.
     */
    private LinkedHashMap<String, DigiPill> loadPills(final Context context) {
        LinkedHashMap<String, DigiPill> all = new LinkedHashMap<>();
        InputStream stream = null;
        InputStreamReader streamReader = null;

        Gson gson = new Gson();
        try {
            stream = context.getAssets().open("json/pills.json");
            streamReader = new InputStreamReader(stream);
            List<DigiPill> loadedPills = gson.fromJson(streamReader, new TypeToken<List<DigiPill>>() {
            }.getType());
            for (DigiPill pill : loadedPills) {
                all.put(pill.getPillKey(), pill);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Closing the reader also closes the stream beneath it, so only one close is needed;
            // errors while closing are dropped.
            try {
                if (streamReader != null) {
                    streamReader.close();
                } else if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignore) {
            }
        }

        return all;
    }

    public void prepareReset() {
        // nada
    }

    @Override
    protected void loadFile(final Context context, final String filename) {
        pills = loadPills(context);
    }

    /**
     * Always returns true; a read failure surfaces as an exception from loadPills instead.
     */
    public boolean reload(final Context context) {
        setPills(loadPills(context));
        return true;
    }

    @Override
    public void reset() {
        prepareReset();
        super.reset();
    }
}
