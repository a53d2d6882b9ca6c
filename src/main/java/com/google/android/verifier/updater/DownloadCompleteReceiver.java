/*
 * Forwards a finished-download broadcast to VerifierUpdateService as an UPDATE_DOWNLOADED start
 * command carrying the same download ID, so the service does all checking and installing.
 */
package com.google.android.verifier.updater;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Slog;

/**
 * Internal {@link BroadcastReceiver} to handle download completion
 * notifications from {@link DownloadManager}.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "UpdateVerifierReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        // -1 is the default returned when the extra is absent; in that case no service command is
        // sent.
        if (id == -1L) {
            Slog.w(TAG, "Download ID was missing; aborting...");
            return;
        }

        final Intent msgIntent = new Intent(context, VerifierUpdateService.class);
        msgIntent.setAction(VerifierUpdateService.ACTION_UPDATE_DOWNLOADED);
        msgIntent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        context.startService(msgIntent);
    }
}
