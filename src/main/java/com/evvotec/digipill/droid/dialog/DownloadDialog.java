/*
 * Shows a frameless progress dialog for one pill's download and reports its end to a
 * DownloadListener. onStart asks DownloadProcessor for a cursor on the download, keeps it and
 * attaches a ProgressObserver to it, so each change in the download data runs updateProgress on
 * the main looper. onStop detaches the observer and closes that cursor. updateProgress reads a
 * fresh cursor on each call and either passes a finished status to the listener or writes the
 * percentage into the ProgressDialogView built in onCreateView. The pill comes from the fragment
 * arguments, so instances must be made through newInstance.
 */
package com.evvotec.digipill.droid.dialog;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvotec.digipill.droid.DialogHelper;
import com.evvotec.digipill.droid.DigiPill;
import com.evvotec.digipill.droid.DownloadProcessor;
import com.evvotec.digipill.droid.R;

public class DownloadDialog extends DialogFragment {

    public interface DownloadListener {
        void onCancelled();
        void onFinished ( boolean success );
    }

    /**
     * Sends both onChange overloads to updateProgress; the main-looper Handler given in onStart
     * makes these calls run on the thread that may touch the views.
     */
    private class ProgressObserver extends ContentObserver {
        private ProgressObserver(Handler handler) {
            super(handler);
        }
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
        public void onChange(boolean selfChange, Uri uri) {
            updateProgress();
        }
    }

    /**
     * Bundle key under which newInstance stores the pill and onCreate reads it back.
     */
    private static String PILL_ARG = "pillId";

    private DigiPill pill;
    /**
     * Held from onStart to onStop only to carry the observer; it is null while stopped or when no
     * download cursor was found.
     */
    Cursor cursor;
    private DownloadProcessor downloadProcessor;
    ProgressObserver observer;
    private DownloadListener listener;

    public static DownloadDialog newInstance ( DigiPill pill ) {
        DownloadDialog download = new DownloadDialog();
        Bundle args = new Bundle();
        // The pill is stored as a Serializable in the arguments, so it comes back when the
        // fragment is recreated.
        args.putSerializable(PILL_ARG, pill);
        download.setArguments(args);
        return download;
    }

    /**
     * The listener is a plain field and is not saved with the fragment; while it is null, cancel
     * and finish events are dropped.
     */
    public void setListener ( DownloadListener listener ) {
        this.listener = listener;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pill = ( DigiPill ) getArguments().getSerializable( PILL_ARG );
        downloadProcessor = new DownloadProcessor( getActivity() );
        setStyle ( STYLE_NO_FRAME, 0 );
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int color = getResources().getColor(pill.getColorResId());
        final Context context = getActivity();
        DialogHelper.ProgressDialogView dialog = new DialogHelper.ProgressDialogView(
                context, color, getString(R.string.downloading), "00", R.drawable.progress );
        Typeface roboto = Typeface.createFromAsset(context.getAssets(),"Roboto-Medium.ttf");
        dialog.getTitle().setTypeface(roboto);
        dialog.getMessage().setTypeface(roboto);
        dialog.setFocusable(true);
        return dialog;
    }

    /**
     * Only the listener is told of the cancel; nothing here stops the download itself.
     */
    @Override public void onCancel(DialogInterface dialog) {
        if (listener != null)
            listener.onCancelled();
    }

    @Override public void onStart() {
        super.onStart();
        Cursor cursor = downloadProcessor.getDownloadCursor( getActivity(), pill );
        if (cursor != null) {
            this.cursor = cursor;
            observer = new ProgressObserver(new Handler(getActivity().getMainLooper()));
            cursor.registerContentObserver ( observer );
        }
        // Runs even without a cursor, so the current state is shown at once instead of after the
        // first change.
        updateProgress();
    }

    @Override public void onStop() {
        // The field is cleared before the cursor is closed, so nothing later reaches a closed
        // cursor through it.
        Cursor cursor = this.cursor;
        this.cursor = null;
        if (cursor != null) {
            if (observer != null) {
                cursor.unregisterContentObserver(observer);
                observer = null;
            }
            cursor.close();
        }
        super.onStop();
    }

    private void updateProgress () {
        Cursor cursor = downloadProcessor.getDownloadCursor( getActivity(), pill );
        if (cursor != null) {
            // DownloadManager status values are single bits, so masking with both end states is
            // nonzero for success or failure and zero for pending, running or paused.
            int status = cursor.getInt(cursor.getColumnIndex( DownloadManager.COLUMN_STATUS));
            boolean finished = (status & (DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED)) !=0;
            if ( finished ) {
                if ( listener != null )
                    listener.onFinished( (status & DownloadManager.STATUS_SUCCESSFUL ) != 0 );
            }
            else {
                // column indexes are taken from the cursor kept since onStart
                long current = cursor.getLong(this.cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(this.cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // The check skips rows whose total is below the received count, such as a total of
                // -1 when the size is not known yet.
                if ( current <= total ) {
                    // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives
                    // 51200 / 2048 = 25, shown as "25", and 5 of 100 bytes is shown as "05".
                    int percent = (int) ( (100 * current) / total);
                    DialogHelper.ProgressDialogView progress = null;
                    // The progress view is looked up in the dialog window on each update; if
                    // root_layout is not a ProgressDialogView, the update is skipped.
                    View view = getDialog().getWindow().getDecorView().findViewById( R.id.root_layout );
                    if ( view instanceof DialogHelper.ProgressDialogView)
                        progress = (DialogHelper.ProgressDialogView) view;
                    if ( progress != null ) {
                        progress.getMessage().setText(String.format("%02d", percent));
                        progress.setProgress(percent);
                    }
                }
            }
            // Each call closes only its own cursor; the one kept in this.cursor stays open for the
            // observer.
            cursor.close();
        }
    }

}
