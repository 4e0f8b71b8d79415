/*
 * Wraps the system DownloadManager for pill audio. startDownload enqueues a request into the app's
 * external files directory and records the download id under the pill key in a private preferences
 * file. getDownloadCursor, cancelDownload and isDownloading read those ids back. The static
 * CompletionReceiver matches a finished id to its pill key, records the file URI in
 * UserPillRepository, and broadcasts actionProcessorFinished carrying that key.
 */
package com.evvotec.digipill.droid;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.Map;

/**
 * Downloads pill sounds through the system DownloadManager. The download id of each pill is kept
 * in a preferences file, so every instance and the completion receiver see the same downloads.
 */
public class DownloadProcessor {

    /**
     * CompletionReceiver broadcasts this action after a successful download; extraPillId carries
     * the pill key.
     */
    public static String actionProcessorFinished = "com.evvotec.digipill.droid.DownloadProcessor.FINISHED";
    public static String extraPillId = "com.evvotec.digipill.droid.DownloadProcessor.PILL_ID";

    private final DownloadManager manager;
    private final SharedPreferences downloads;

    public DownloadProcessor(final Context context) {
        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The preferences file is named after this class; its keys are pill keys and its values
        // are download ids stored with putLong.
        downloads = context.getApplicationContext().getSharedPreferences(DownloadProcessor.class.getName(), Context.MODE_PRIVATE);
    }

    private static File destination(final Context context, final DigiPill pill) {
        // One file per pill key, for example key com.evvotec.digipill.pill.focus gives
        // com.evvotec.digipill.pill.focus.mp3, so a repeated download reuses the same path.
        return new File(context.getExternalFilesDir(null), pill.getPillKey() + ".mp3");
    }

    public boolean startDownload(final Context context, final DigiPill pill) {
        // Removes any earlier download of the same pill first, so at most one id per pill is
        // tracked and an old transfer cannot finish later.
        cancelDownload(context, pill);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pill.getAudioUrl()));
        request.setTitle(pill.getCaption());
        request.setDestinationUri(Uri.fromFile(destination(context, pill)));
        long id = manager.enqueue(request);
        // commit writes synchronously, so the id is on disk before this returns and a receiver
        // created for the completion broadcast can find it.
        downloads.edit().putLong(pill.getPillKey(), id).commit();
        return true;
    }

    /**
     * The pill's download row, already on it, or null when the pill has no download.
     */
    public Cursor getDownloadCursor(final Context context, final DigiPill pill) {
        // -1 is the default meaning that no id is stored for this key.
        long id = downloads.getLong(pill.getPillKey(), -1);
        if (id == -1) {
            return null;
        }
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        // A download that no longer exists yields an empty cursor, which is closed here; callers
        // therefore get either a row they must close or null.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    public void cancelDownload(final Context context, final DigiPill pill) {
        long id = downloads.getLong(pill.getPillKey(), -1);
        if (id != -1) {
            // Removing the id from the manager cancels a running transfer; dropping the preference
            // key makes getDownloadCursor return null afterwards.
            manager.remove(id);
            downloads.edit().remove(pill.getPillKey()).commit();
        }
    }

    /**
     * True while any pill's download is still pending, running or paused.
     */
    public boolean isDownloading(final Context context) {
        // Ids stay stored after completion, since only cancelDownload removes them, so finished
        // downloads are skipped by their status rather than by absence.
        for (Map.Entry<String, ?> entry : downloads.getAll().entrySet()) {
            Cursor cursor = manager.query(new DownloadManager.Query().setFilterById((Long) entry.getValue()));
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // The status constants are distinct bits (PENDING 1, RUNNING 2, PAUSED 4,
                        // SUCCESSFUL 8, FAILED 16), so a zero result means one of the first three.
                        if ((status & (DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED)) == 0) {
                            return true;
                        }
                    }
                } finally {
                    // Closes each cursor, including on the early return of true.
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Records a successful download's file for its pill and tells the detail screen.
     */
    public static class CompletionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // -1 is used when the broadcast carries no id.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadProcessor processor = new DownloadProcessor(context);
            // A fresh processor gives access to the shared preferences; all entries are scanned
            // because they are keyed by pill, not by id.
            for (Map.Entry<String, ?> entry : processor.downloads.getAll().entrySet()) {
                // Values were written with putLong, so the cast holds and the comparison unboxes
                // to a plain long.
                if (((Long) entry.getValue()) == id) {
                    String key = entry.getKey();
                    UserPillRepository pills = new UserPillRepository(context);
                    // The pill must already be in the user's pills; for an unknown key, the
                    // download is left unrecorded.
                    DigiPill pill = pills.getPillById(key);
                    Cursor cursor = pill == null ? null : processor.getDownloadCursor(context, pill);
                    if (cursor != null) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        cursor.close();
                        // Only success records the file; a failed download keeps its stored id and
                        // gets no file URI.
                        if ((status & DownloadManager.STATUS_SUCCESSFUL) != 0) {
                            // The same destination path that startDownload used, stored as a file
                            // URI string.
                            pills.setDownload(key, Uri.fromFile(destination(context, pill)).toString());
                            pills.saveDownloads(context);
                            Intent finished = new Intent(actionProcessorFinished);
                            finished.putExtra(extraPillId, key);
                            context.sendBroadcast(finished);
                        }
                    }
                }
            }
        }
    }
}
