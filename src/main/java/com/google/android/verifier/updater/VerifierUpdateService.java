/*
 * Downloads, checks and installs an update for the package named by the target_package string
 * resource. Start commands become messages handled one at a time on a background HandlerThread. A
 * start-update message enqueues a hidden download and stores its ID in shared preferences. A
 * download-completed message accepts only that stored ID, gets the file, checks its package name,
 * version code and signatures against the installed package, and commits it through a
 * PackageInstaller session. The install result comes back as a broadcast to UpdateInstallObserver,
 * which reports failure, removes the download and deletes the file.
 */
package com.google.android.verifier.updater;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.FileUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Slog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Main entry point for the Verifier software updater.  Most work is kicked off here via
 * messages to the handler.
 */
public class VerifierUpdateService extends Service {
    private static final String TAG = "VerifierUpdateService";

    /**
     * Action of the command that starts a download; the intent data is the URI to fetch.
     */
    static final String ACTION_START_UPDATE = "com.google.android.verifier.updater.START_UPDATE";
    /**
     * Action of the command sent when a download finishes; it carries the download ID under
     * EXTRA_DOWNLOAD_ID.
     */
    static final String ACTION_UPDATE_DOWNLOADED =
            "com.google.android.verifier.updater.UPDATE_DOWNLOADED";
    /**
     * Broadcast sent when an update fails, with the return code under EXTRA_FAILURE_RETURN_CODE;
     * failures found before installing use -1.
     */
    private static final String ACTION_UPDATE_FAILURE =
            "com.google.android.verifier.UPDATE_VERIFIER_FAILURE";
    private static final String EXTRA_FAILURE_RETURN_CODE = "failure_return_code";
    /**
     * Action of the PendingIntent the install session reports to; UpdateInstallObserver is
     * registered for it.
     */
    private static final String ACTION_INSTALL_COMMITTED =
            "com.google.android.verifier.updater.INSTALL_COMMITTED";

    /**
     * what codes for UpdateHandler; arg1 of each message holds the start ID used for stopSelf.
     */
    private static final int MSG_START_UPDATE = 1;
    private static final int MSG_DOWNLOAD_COMPLETED = 2;

    /**
     * LocalBinder declares no methods, so binding gives a client no calls into the service.
     */
    private final IBinder mBinder = new LocalBinder();
    private UpdateHandler mHandler;
    private Looper mHandlerLooper;

    public class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Parses the archive and collects its certificates so mSigningDetails is filled in for the
     * signature check; returns null if either step throws a PackageParserException.
     */
    public PackageParser.Package getPackageArchiveInfo(String archiveFilePath) {
        final PackageParser packageParser = new PackageParser();
        final File sourceFile = new File(archiveFilePath);
        PackageParser.Package pkg;
        try {
            pkg = packageParser.parsePackage(sourceFile, 0);
            PackageParser.collectCertificates(pkg, false);
        } catch (PackageParser.PackageParserException e) {
            return null;
        }
        return pkg;
    }

    /**
     * Returns true only when the archive parses, the named package is installed, the archive
     * declares that same name, its version code is not lower and its signatures equal the
     * installed ones. Example: installed code 5 accepts 5 or 6 but rejects 4.
     */
    private boolean isPackageSameAndNewer(PackageManager pm, String packageName, File pkgFile) {
        PackageParser.Package newPkg = getPackageArchiveInfo(pkgFile.toString());
        if (newPkg == null) {
            return false;
        }
        PackageInfo origInfo;
        try {
            // GET_SIGNATURES is needed so origInfo.signatures is filled for the comparison below.
            origInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Slog.w(TAG, "The original verifier was not installed; " + packageName + " missing");
            return false;
        }

        if (!newPkg.packageName.equals(packageName)) {
            Slog.w(TAG, "Package name mismatch on package update; aborting...");
            return false;
        }

        if (origInfo.versionCode > newPkg.mVersionCode) {
            Slog.w(TAG, "New package is not a newer version.");
            return false;
        }

        // Arrays.equals requires the same number of signatures in the same order, compared element
        // by element.
        if (!Arrays.equals(origInfo.signatures, newPkg.mSigningDetails.signatures)) {
            Slog.w(TAG, "Signature mismatch on package update; aborting...");
            return false;
        }

        return true;
    }

    /**
     * Send a broadcast for a failure of the update.
     *
     * @param context The {@link Context} for starting the broadcast.
     * @param returnCode An error code indicating the error.
     * @see #EXTRA_FAILURE_RETURN_CODE
     */
    private static void sendUpdateFailureBroadcast(Context context, int returnCode) {
        final Intent failureIntent = new Intent(ACTION_UPDATE_FAILURE);
        failureIntent.putExtra(EXTRA_FAILURE_RETURN_CODE, returnCode);
        context.sendBroadcast(failureIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Slog.d(TAG, "Starting up...");

        // Update work runs serially on this thread, so only one message is handled at a time and
        // downloads, copies and parsing stay off the main thread.
        HandlerThread thread = new HandlerThread("PackageVerifierService");
        thread.start();
        mHandlerLooper = thread.getLooper();
        mHandler = new UpdateHandler(mHandlerLooper);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Slog.d(TAG, "Shutting down...");

        // Quitting the looper ends the handler thread and discards messages still queued.
        mHandlerLooper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Slog.i(TAG, "Received start id " + startId + ": " + intent);

        Message msg;
        // A sticky service restarted by the system gets a null intent; it falls to the
        // unknown-action branch and returns START_NOT_STICKY.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_START_UPDATE.equals(action)) {
            msg = mHandler.obtainMessage(MSG_START_UPDATE);
            // The URI from the start intent's data is passed to the handler as is.
            msg.obj = intent.getData();
        } else if (ACTION_UPDATE_DOWNLOADED.equals(action)) {
            msg = mHandler.obtainMessage(MSG_DOWNLOAD_COMPLETED);
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (id == -1L) {
                Slog.w(TAG, "Missing download ID");
                return START_NOT_STICKY;
            }
            // Boxed to a Long here; handleMessage unboxes it.
            msg.obj = id;
        } else {
            Slog.e(TAG, "Unknown action in handler: " + action);
            return START_NOT_STICKY;
        }

        // The start ID travels with the message so handleMessage can call stopSelf with it when
        // done.
        msg.arg1 = startId;
        mHandler.sendMessage(msg);
        return START_STICKY;
    }

    private class UpdateHandler extends Handler {
        public UpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_UPDATE: {
                    final DownloadManager dm =
                            (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    final Uri uri = (Uri) msg.obj;
                    DownloadManager.Request req = new DownloadManager.Request(uri);
                    // Hidden from the downloads UI and shown without any notification.
                    req.setVisibleInDownloadsUi(false);
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    final long id = dm.enqueue(req);

                    // commit writes synchronously, so the completion check can find the ID even if
                    // the process restarts before the download ends. A new start overwrites the
                    // previous ID, so only the latest download can be installed.
                    final SharedPreferences.Editor editor =
                            getSharedPreferences("download_id", MODE_PRIVATE).edit();
                    editor.putLong(DownloadManager.EXTRA_DOWNLOAD_ID, id);
                    if (!editor.commit()) {
                        Slog.w(TAG, "Couldn't store download ID to disk; download will fail...");
                    }
                } break;

                case MSG_DOWNLOAD_COMPLETED: {
                    final long id = ((Long) msg.obj).longValue();

                    // Every download ID we get is stored on disk because only one update at the
                    // time is supported.  Every download we receive an update for must be checked
                    // against our stored download ID; if they aren't the same, the download is
                    // removed and the update is aborted.
                    final SharedPreferences pref = getSharedPreferences("download_id", MODE_PRIVATE);
                    final long storedId =
                            pref.getLong(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);

                    DownloadManager dm =
                            (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                    // Example: stored ID 42 and a completion for 41 removes download 41 and
                    // installs nothing; a stored -1 means no download was recorded. No failure
                    // broadcast is sent here.
                    if ((storedId == -1L) || (id != storedId)) {
                        Slog.w(TAG, "Got wrong ID back; deleting download and aborting...");
                        dm.remove(id);
                        break;
                    }

                    // Null when the download did not finish successfully.
                    final Uri uri = dm.getUriForDownloadedFile(id);
                    if (uri == null) {
                        Slog.w(TAG, "Download of update failed...");
                        sendUpdateFailureBroadcast(VerifierUpdateService.this, -1);
                        break;
                    }

                    File pkgFile;
                    // A file URI is used in place, so deleting pkgFile later removes the
                    // downloaded file itself.
                    if ("file".equals(uri.getScheme())) {
                        pkgFile = new File(uri.getPath());
                    } else if ("content".equals(uri.getScheme())) {
                        // Download the file to a temporary directory for parsing; if this succeeds,
                        // we'll pass off this same file to the install process.
                        final File cacheDir = getCacheDir();
                        try {
                            // createTempFile picks a unique name in the cache directory, so
                            // earlier copies are not overwritten.
                            pkgFile = File.createTempFile("update", ".apk", cacheDir);
                            final ContentResolver cr = getContentResolver();
                            try (InputStream in = cr.openAssetFileDescriptor(uri, "r")
                                    .createInputStream()) {
                                // copyToFile returns false on failure; break leaves the switch
                                // after the stream is closed by try-with-resources.
                                if (!FileUtils.copyToFile(in, pkgFile)) {
                                    Slog.w(TAG, "Cannot create temporary file from content provider");
                                    sendUpdateFailureBroadcast(VerifierUpdateService.this, -1);
                                    break;
                                }
                            }
                            // Made readable by every user, not only the owner.
                            pkgFile.setReadable(true, false);
                        } catch (FileNotFoundException e) {
                            Slog.w(TAG, "File not found while opening content provider URI");
                            sendUpdateFailureBroadcast(VerifierUpdateService.this, -1);
                            break;
                        } catch (IOException e) {
                            Slog.w(TAG, "I/O exception while opening content provider URI");
                            sendUpdateFailureBroadcast(VerifierUpdateService.this, -1);
                            break;
                        }
                    } else {
                        Slog.w(TAG, "Do not know how to handle content type " + uri.getScheme());
                        sendUpdateFailureBroadcast(VerifierUpdateService.this, -1);
                        break;
                    }

                    PackageManager pm = getPackageManager();
                    final Resources res = getResources();
                    // The checks compare the archive against the installed package whose name
                    // comes from this resource.
                    final String origPackageName = res.getString(R.string.target_package);
                    if (isPackageSameAndNewer(pm, origPackageName, pkgFile)) {
                        // Built before the session so the IOException path below can report
                        // through it as well.
                        final UpdateInstallObserver observer = new UpdateInstallObserver(
                                getApplicationContext(), id, pkgFile);
                        final PackageInstaller installer = pm.getPackageInstaller();
                        final PackageInstaller.SessionParams params =
                                new PackageInstaller.SessionParams(
                                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                        // The update replaces the already installed package.
                        params.installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
                        // createSession returns a session ID that openSession opens;
                        // try-with-resources closes the session after commit.
                        try (PackageInstaller.Session session =
                                installer.openSession(installer.createSession(params))) {
                            try (OutputStream out =
                                    session.openWrite("update.apk", 0, pkgFile.length())) {
                                Files.copy(pkgFile.toPath(), out);
                            }
                            final Intent intent = new Intent(ACTION_INSTALL_COMMITTED)
                                    .setPackage(getPackageName());
                            // Registered before commit so a receiver exists when the result
                            // arrives; not exported, so only this app can deliver it, and the
                            // intent above targets this package.
                            getApplicationContext().registerReceiver(observer,
                                    new IntentFilter(ACTION_INSTALL_COMMITTED),
                                    RECEIVER_NOT_EXPORTED);
                            // FLAG_MUTABLE lets the installer add the status and package name
                            // extras that UpdateInstallObserver reads.
                            session.commit(PendingIntent.getBroadcast(VerifierUpdateService.this,
                                    0, intent, PendingIntent.FLAG_MUTABLE).getIntentSender());
                        } catch (IOException e) {
                            Slog.w(TAG, "I/O exception while writing the install session");
                            // Reports an internal error through the same path as a failed install,
                            // which also removes the download and deletes the file.
                            observer.packageInstalled(origPackageName,
                                    PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
                        }
                    } else {
                        // Rejected archive: report -1, drop the download and delete the file.
                        sendUpdateFailureBroadcast(VerifierUpdateService.this, -1);
                        dm.remove(id);
                        pkgFile.delete();
                    }
                } break;

                default:
                    Slog.w(TAG, "Got unknown message: " + msg.what);
            }

            // Runs after every message, failures included; stopSelf with a start ID stops the
            // service only if no newer start command has arrived since.
            VerifierUpdateService.this.stopSelf(msg.arg1);
        }
    }

    /**
     * Receives the result of one install and keeps the download ID and file so it can clean up
     * once that result arrives.
     */
    private static class UpdateInstallObserver extends BroadcastReceiver {
        /**
         * The application context it was registered on; unregistering must use this same context.
         */
        final Context mContext;
        final long mId;
        final File mPkgFile;

        public UpdateInstallObserver(Context context, long id, File pkgFile) {
            mContext = context;
            mId = id;
            mPkgFile = pkgFile;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters first, so one observer handles at most one result.
            mContext.unregisterReceiver(this);
            // A missing status extra is treated as INSTALL_FAILED_INTERNAL_ERROR.
            packageInstalled(intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME),
                    intent.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS,
                            PackageManager.INSTALL_FAILED_INTERNAL_ERROR));
        }

        public void packageInstalled(String packageName, int returnCode) {
            Slog.w(TAG, "Package installation of " + packageName + " returnCode=" + returnCode);
            // Only non-success codes are broadcast, carrying the installer's own code rather than
            // -1.
            if (returnCode != PackageManager.INSTALL_SUCCEEDED) {
                VerifierUpdateService.sendUpdateFailureBroadcast(mContext, returnCode);
            }

            DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            // Cleanup runs after success and failure alike.
            dm.remove(mId);

            // This file was either temporarily copied for parsing or it was downloaded directly;
            // in either case, it's no longer needed.
            mPkgFile.delete();
        }
    }
}
