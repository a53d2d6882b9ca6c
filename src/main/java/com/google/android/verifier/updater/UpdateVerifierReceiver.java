package com.google.android.verifier.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Entry point for the Verifier update process.  Sending an update_verifier
 * intent with a URL is the only thing needed to start the update process;
 * all the rest of the work is handled inside {@link VerifierUpdateService}.
 */
public class UpdateVerifierReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri packageUri = intent.getData();
        final Intent msgIntent = new Intent(context, VerifierUpdateService.class);
        msgIntent.setAction(VerifierUpdateService.ACTION_START_UPDATE);
        msgIntent.setData(packageUri);
        context.startService(msgIntent);
    }
}
