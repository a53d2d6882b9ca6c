/*
 * Unlike Android's DownloadManager, whose enqueue returns at once and downloads in the background,
 * this stub fetches the URL synchronously inside enqueue and broadcasts DOWNLOAD_COMPLETE before
 * returning the id. The fetched file is served only through openFile; query returns null, unlike
 * the real download provider, which answers queries.
 */
package host;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for the host's download provider: fetches an enqueued request's URL, marks the request
 * successful (failed when the fetch fails), serves the file at
 * content://downloads/all_downloads/&lt;id&gt; and sends DOWNLOAD_COMPLETE with the id to the app.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadProvider extends ShadowDownloadManager {
    private static final Map<Long, File> FILES = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        final long id = super.enqueue(request);
        ShadowRequest shadowRequest = Shadow.extract(request);
        try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
            File file = File.createTempFile("download", ".apk");
            file.deleteOnExit();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            FILES.put(id, file);
            shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            shadowRequest.setStatus(DownloadManager.STATUS_FAILED);
        }
        Robolectric.setupContentProvider(Provider.class, "downloads");
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(context.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return id;
    }

    /** Serves each downloaded file at content://downloads/all_downloads/&lt;id&gt;. */
    public static class Provider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(FILES.get(ContentUris.parseId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
