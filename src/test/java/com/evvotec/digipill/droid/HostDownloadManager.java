/*
 * Robolectric shadow of DownloadManager used instead of the default one. enqueue keeps the
 * shadow's behaviour but marks the total size unknown. query copies four columns of the shadow's
 * rows into a MatrixCursor whose notification URI is DOWNLOADS, so a notifyChange on that URI
 * reaches observers of the cursor.
 */
package com.evvotec.digipill.droid;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The system's part of the DownloadManager: Robolectric's query cursor refuses content observers,
 * so its rows are handed on in a cursor that is notified through the downloads URI, as Android's is.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {
    static final Uri DOWNLOADS = Uri.parse("content://downloads/my_downloads");
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};

    /** Android reports a total size of -1 until the server has told it. */
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        // COLUMN_TOTAL_SIZE_BYTES then reads -1 until a test sets a size, so progress code sees an
        // unknown total.
        Shadows.shadowOf(request).setTotalSize(-1);
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Cursor rows = super.query(query);
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        while (rows.moveToNext()) {
            Object[] row = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                int index = rows.getColumnIndex(COLUMNS[i]);
                // Status is copied as an int and the other three columns as longs; the copy
                // follows COLUMNS order.
                row[i] = COLUMNS[i].equals(DownloadManager.COLUMN_STATUS) ? rows.getInt(index) : rows.getLong(index);
            }
            cursor.addRow(row);
        }
        // The source cursor is closed once copied; only the MatrixCursor is handed to the caller.
        rows.close();
        cursor.setNotificationUri(RuntimeEnvironment.getApplication().getContentResolver(), DOWNLOADS);
        return cursor;
    }
}
