/*
 * Host stand-in for Android's download service (DownloadManager), registered for every run in
 * robolectric.properties. Robolectric's own query cursor throws on requery(); this one reads the
 * download's current state on each requery. Nothing is fetched: a test advances a download (status,
 * reason, bytes, local file) as Android's download service would.
 */
package com.g5e.host;

import android.app.DownloadManager;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class ShadowDownloadManager {
    /** One download as the service keeps it. */
    public static class Download {
        public final long id;
        public final DownloadManager.Request request;
        public int status = DownloadManager.STATUS_PENDING;
        public int reason;
        public long bytes;
        public long total = -1;
        public File localFile;

        Download(long id, DownloadManager.Request request) {
            this.id = id;
            this.request = request;
        }

        public Uri uri() { return ReflectionHelpers.getField(request, "mUri"); }
        public Uri destination() { return ReflectionHelpers.getField(request, "mDestinationUri"); }
        public List<Pair<String, String>> headers() { return ReflectionHelpers.getField(request, "mRequestHeaders"); }
        public boolean visibleInDownloadsUi() { return ReflectionHelpers.getField(request, "mIsVisibleInDownloadsUi"); }
        public int notificationVisibility() { return ReflectionHelpers.getField(request, "mNotificationVisibility"); }
        public boolean meteredAllowed() { return ReflectionHelpers.getField(request, "mMeteredAllowed"); }
    }

    private static final Map<Long, Download> s_Downloads = new TreeMap<>();
    private static long s_NextId = 1;

    @Resetter
    public static synchronized void reset() {
        s_Downloads.clear();
        s_NextId = 1;
    }

    public static synchronized Download get(long id) {
        return s_Downloads.get(id);
    }

    /** The download enqueued last. */
    public static synchronized Download latest() {
        return s_Downloads.get(s_NextId - 1);
    }

    @Implementation
    protected synchronized long enqueue(DownloadManager.Request request) {
        final Download download = new Download(s_NextId++, request);
        // The service downloads to the request's destination.
        download.localFile = new File(download.destination().getPath());
        s_Downloads.put(download.id, download);
        return download.id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // Only the ids are read from the query, so any status filter or sort order set on it is
        // ignored here, unlike Android, which applies them.
        final long[] ids = ReflectionHelpers.getField(query, "mIds");
        return new DownloadCursor(ids);
    }

    @Implementation
    protected synchronized int remove(long... ids) {
        int removed = 0;
        for (long id : ids)
            if (s_Downloads.remove(id) != null)
                ++removed;
        return removed;
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        final Download download = get(id);
        if (download == null || download.localFile == null)
            throw new FileNotFoundException("download " + id);
        return ParcelFileDescriptor.open(download.localFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Rows of the downloads asked for, read again from the service on each requery. */
    private static class DownloadCursor extends AbstractCursor {
        /**
         * Only these seven columns exist, so asking for another column that Android's cursor has,
         * such as the title, fails here.
         */
        private static final String[] COLUMNS = {
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_URI,
        };
        private final long[] m_Ids;
        private final List<Object[]> m_Rows = new ArrayList<>();

        DownloadCursor(long[] ids) {
            m_Ids = ids;
            read();
        }

        private void read() {
            m_Rows.clear();
            synchronized (ShadowDownloadManager.class) {
                for (Download download : s_Downloads.values()) {
                    if (m_Ids != null && java.util.Arrays.stream(m_Ids).noneMatch(id -> id == download.id))
                        continue;
                    m_Rows.add(new Object[] {
                        download.id, download.uri().toString(), download.status, download.reason, download.bytes, download.total,
                        download.localFile != null ? Uri.fromFile(download.localFile).toString() : null,
                    });
                }
            }
        }

        @Override
        public boolean requery() {
            read();
            return super.requery();
        }

        @Override public int getCount() { return m_Rows.size(); }
        @Override public String[] getColumnNames() { return COLUMNS; }
        private Object value(int column) { return m_Rows.get(getPosition())[column]; }
        @Override public String getString(int column) { final Object v = value(column); return v == null ? null : v.toString(); }
        @Override public short getShort(int column) { return (short) getLong(column); }
        @Override public int getInt(int column) { return (int) getLong(column); }
        @Override public long getLong(int column) { return ((Number) value(column)).longValue(); }
        @Override public float getFloat(int column) { return getLong(column); }
        @Override public double getDouble(int column) { return getLong(column); }
        @Override public boolean isNull(int column) { return value(column) == null; }
    }
}
