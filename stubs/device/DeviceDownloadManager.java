/*
 * Stand-in for the device's download service, which Robolectric only records: enqueue fetches the
 * request's URI into its destination on a background thread, then sends ACTION_DOWNLOAD_COMPLETE
 * with the id; query answers _id, status, local_filename, local_uri, media_type, bytes_so_far and
 * total_size, by id and by status; remove forgets the id.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class DeviceDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        final long id = super.enqueue(request);
        shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
        // The transfer starts after what the app queued on the main looper with the request.
        new Handler(Looper.getMainLooper()).post(() -> Device.background.execute(() -> fetch(id)));
        return id;
    }

    /** Fetches on a background thread; the end shows on the main looper, with the broadcast. */
    private void fetch(long id) {
        DownloadManager.Request request = getRequest(id);
        if (request == null) {
            return;
        }
        ShadowRequest download = shadowOf(request);
        download.setStatus(DownloadManager.STATUS_RUNNING);
        File destination = new File(download.getDestination().getPath());
        destination.getParentFile().mkdirs();
        long size;
        try (InputStream in = new URL(download.getUri().toString()).openStream()) {
            size = Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            size = -1;
        }
        final long fetched = size;
        new Handler(Looper.getMainLooper()).post(() -> {
            download.setBytesSoFar(Math.max(fetched, 0));
            download.setTotalSize(fetched);
            download.setStatus(fetched < 0 ? DownloadManager.STATUS_FAILED : DownloadManager.STATUS_SUCCESSFUL);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        });
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "status", "local_filename", "local_uri",
                "media_type", "bytes_so_far", "total_size"});
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        for (long id : shadowOf(query).getIds()) {
            DownloadManager.Request request = getRequest(id);
            if (request == null) {
                continue;
            }
            ShadowRequest download = shadowOf(request);
            if (statusFlags != null && (download.getStatus() & statusFlags) == 0) {
                continue;
            }
            File file = new File(download.getDestination().getPath());
            cursor.addRow(new Object[] {id, download.getStatus(), file.getPath(), Uri.fromFile(file).toString(),
                    download.getMimeType(), download.getBytesSoFar(), download.getTotalSize()});
        }
        return cursor;
    }
}
