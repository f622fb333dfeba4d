/*
 * Wraps one Android DownloadManager download for native callers. create enqueues a request and
 * passes the new id to query, which returns a wrapper around a cursor already placed on that
 * download's row. The byte, total, state and error getters requery that cursor before each read so
 * they see live progress, while GetURL reads the row as it was last loaded. Finish moves or copies
 * the finished file to a caller-given path and always ends with Cancel, which deletes the local
 * file and removes the entry from the manager. destroy closes the cursor and must come last, since
 * every other member reads it.
 */
package com.g5e;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.StringTokenizer;

public class KDNativeDownload
{
	/**
	 * These are the values GetState hands back, not the DownloadManager status constants; pending
	 * and running downloads both map to KD_DOWNLOAD_RUNNING.
	 */
	public static final int KD_DOWNLOAD_RUNNING		= 0;
	public static final int KD_DOWNLOAD_PAUSED		= 1;
	public static final int KD_DOWNLOAD_COMPLETED	= 2;
	public static final int KD_DOWNLOAD_FAILED		= 3;

	/**
	 * Private, so instances come only from query, which has already checked that the cursor holds
	 * a row and has moved to it.
	 */
	private KDNativeDownload(Context c, Cursor cur)
	{
		m_Context = c;
		m_Cursor = cur;
	}

	public void destroy()
	{
		m_Cursor.close();
	}

	private String getID()
	{
		return String.valueOf(m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
	}

	public String GetURL()
	{
		return m_Cursor.getString(m_Cursor.getColumnIndex(DownloadManager.COLUMN_URI));
	}

	public long GetBytes()
	{
		// Reloads the row from the manager and returns to its first position; without this the
		// value would stay as it was when the cursor was opened.
		m_Cursor.requery();
		m_Cursor.moveToFirst();

		return m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
	}

	public long GetBytesTotal()
	{
		m_Cursor.requery();
		m_Cursor.moveToFirst();

		return m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
	}

	public int GetState()
	{
		m_Cursor.requery();
		m_Cursor.moveToFirst();

		switch (m_Cursor.getInt(m_Cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)))
		{
			case DownloadManager.STATUS_PAUSED:					return KDNativeDownload.KD_DOWNLOAD_PAUSED;
			case DownloadManager.STATUS_PENDING:				return KDNativeDownload.KD_DOWNLOAD_RUNNING;
			case DownloadManager.STATUS_RUNNING:				return KDNativeDownload.KD_DOWNLOAD_RUNNING;
			case DownloadManager.STATUS_SUCCESSFUL:				return KDNativeDownload.KD_DOWNLOAD_COMPLETED;
			case DownloadManager.STATUS_FAILED:					return KDNativeDownload.KD_DOWNLOAD_FAILED;
			// A status outside the five listed throws KDNativeError with KD_EINVAL instead of
			// returning a code.
			default:											throw new KDNativeError(KDNativeError.KD_EINVAL);
		}
	}

	/**
	 * COLUMN_REASON holds an error code for failed downloads and a pause code for paused ones, so
	 * both groups share one switch; any code not listed gives null.
	 */
	public String GetLocalizedError()
	{
		m_Cursor.requery();
		m_Cursor.moveToFirst();

		switch (m_Cursor.getInt(m_Cursor.getColumnIndex(DownloadManager.COLUMN_REASON)))
		{
			case DownloadManager.ERROR_CANNOT_RESUME:			return KDUtils.getLocalized("download_failed_cannot_resume");
			case DownloadManager.ERROR_DEVICE_NOT_FOUND:		return KDUtils.getLocalized("download_failed_media_not_found");
			case DownloadManager.ERROR_FILE_ALREADY_EXISTS:		return KDUtils.getLocalized("download_failed_file_already_exists");
			case DownloadManager.ERROR_FILE_ERROR:				return KDUtils.getLocalized("download_failed_file_missing_body");
			case DownloadManager.ERROR_HTTP_DATA_ERROR:			return KDUtils.getLocalized("download_failed_fetching_url");
			case DownloadManager.ERROR_TOO_MANY_REDIRECTS:		return KDUtils.getLocalized("download_failed_fetching_url");
			case DownloadManager.ERROR_INSUFFICIENT_SPACE:		return KDUtils.getLocalized("download_failed_sdcard_full");
			case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:		return KDUtils.getLocalized("download_failed_fetching_url");
			case DownloadManager.ERROR_UNKNOWN:					return KDUtils.getLocalized("download_failed");

			case DownloadManager.PAUSED_QUEUED_FOR_WIFI:		return KDUtils.getLocalized("download_paused_wifi_unavailable");
			case DownloadManager.PAUSED_UNKNOWN:				return KDUtils.getLocalized("download_paused");
			case DownloadManager.PAUSED_WAITING_FOR_NETWORK:	return KDUtils.getLocalized("download_paused_network_unavailable");
			case DownloadManager.PAUSED_WAITING_TO_RETRY:		return KDUtils.getLocalized("download_paused_network_unavailable");

			default:											return null;
		}
	}

	/**
	 * Deletes the downloaded file first and then removes the entry; any failure while building or
	 * deleting the path is swallowed so the removal still happens.
	 */
	public void Cancel()
	{
		DownloadManager mgr = (DownloadManager)m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID));

		try
		{
			File path = new File(URI.create(m_Cursor.getString(m_Cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))));
			path.delete();
		}
		catch (Throwable e) { }

		mgr.remove(id);
	}

	/**
	 * A rename is tried first, and when it returns false the bytes are copied with a channel
	 * transfer. If reading the local URI or that copy throws, the file is opened again through
	 * openDownloadedFile and copied. Either way, the finally block calls Cancel, so the entry and
	 * any leftover file are removed even when the fallback copy throws its IOException to the
	 * caller.
	 */
	public void Finish(String pathAndFilename) throws IOException
	{
		DownloadManager mgr = (DownloadManager)m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = m_Cursor.getLong(m_Cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		File targetPath = new File(pathAndFilename);

		try
		{
			File path = new File(URI.create(m_Cursor.getString(m_Cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))));

			if (!path.renameTo(targetPath))
			{
				try (FileInputStream in = new FileInputStream(path); FileOutputStream out = new FileOutputStream(targetPath))
				{
					in.getChannel().transferTo(0, in.getChannel().size(), out.getChannel());
				}
			}
		}
		catch (Exception e)
		{
			try (ParcelFileDescriptor pFD = mgr.openDownloadedFile(id);
				 FileInputStream in = new FileInputStream(pFD.getFileDescriptor());
				 FileOutputStream out = new FileOutputStream(targetPath))
			{
				in.getChannel().transferTo(0, in.getChannel().size(), out.getChannel());
			}
		}
		finally
		{
			Cancel();
		}
	}

	/**
	 * Headers arrive as one block of lines split on CR or LF, each in the form "Name: value", e.g.
	 * "Range: bytes=0-\r\nX-A: 1" adds two headers; a line without ": " makes indexOf return -1
	 * and substring throw.
	 */
	public static KDNativeDownload create(KDNativeContext ctx, String urlString, String headers, boolean allowMetered)
	{
		DownloadManager mgr = (DownloadManager)ctx.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		String id;
		Uri uri = Uri.parse(urlString);

		DownloadManager.Request request = new DownloadManager.Request(uri);

		if (headers != null)
		{
			for (StringTokenizer st = new StringTokenizer(headers, "\r\n"); st.hasMoreTokens(); )
			{
				String s = st.nextToken();
				int i = s.indexOf(": ");
				String header = s.substring(0, i);
				String value = s.substring(i + 2);
				request.addRequestHeader(header, value);
			}
		}

		request.setVisibleInDownloadsUi(false);
		// The file goes into the app's external files directory under the URL's last path segment
		// plus ".G5_download", so ".../pack.zip" is saved as "pack.zip.G5_download" until Finish
		// moves it.
		request.setDestinationInExternalFilesDir(ctx.getActivity(), null, uri.getLastPathSegment() + ".G5_download");

		// setAllowedOverMetered needs Jelly Bean; older systems get the same effect by allowing
		// mobile networks only when allowMetered is true, otherwise Wi-Fi alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			request.setAllowedOverMetered(allowMetered);
		else
			request.setAllowedNetworkTypes(allowMetered ? DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI : DownloadManager.Request.NETWORK_WIFI);
		
		// Hiding the system notification needs this permission; without it the default visibility
		// stays.
		if (ctx.checkPermission("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION"))
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

		id = String.valueOf(mgr.enqueue(request));

		// The id travels as a decimal string, the same form query parses back.
		return query(ctx, id);
	}

	/**
	 * An empty id, or one with no matching row, throws KD_ENOENT; a non-numeric id makes parseLong
	 * throw NumberFormatException. On failure the cursor is closed here, and on success the
	 * wrapper owns it until destroy.
	 */
	public static KDNativeDownload query(KDNativeContext ctx, String id)
	{
		DownloadManager mgr = (DownloadManager)ctx.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

		if (id.isEmpty())
			throw new KDNativeError(KDNativeError.KD_ENOENT);

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(Long.parseLong(id));
		Cursor cursor = mgr.query(query);

		if (cursor != null && cursor.moveToFirst())
			return new KDNativeDownload(ctx.getActivity(), cursor);

		if (cursor != null)
			cursor.close();

		throw new KDNativeError(KDNativeError.KD_ENOENT);
	}

	final Context m_Context;
	final Cursor m_Cursor;
}
