/*
 * Schedules local notifications through AlarmManager and keeps a record of pending ones in
 * SharedPreferences. post gives an instance a fresh id, builds a Notification, wraps it in a
 * broadcast PendingIntent, sets an alarm for m_Time, and then stores id, time and text. When the
 * alarm fires, AlarmReceiver drops the stored record and shows the notification, creating one
 * channel per process on Android O and later. queryScheduledNotifications rebuilds instances from
 * the stored list, and cancel removes both the alarm and the record.
 */
package com.g5e;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.StringTokenizer;
import java.util.Vector;

public class KDNativeNotification
{
	/**
	 * The handle argument is not stored; m_ID starts at -1 to mark an instance that was never
	 * posted, and the time defaults to now.
	 */
	public KDNativeNotification(Context _context, long _nativeHandle)
	{
		m_Context = _context;
		m_Time = System.currentTimeMillis();
		m_Text = new String();
		m_ID = -1;
	}

	public void destroy()
	{

	}

	public static void init(Context context)
	{
		// With a null intent, onReceive returns at its first check without showing anything.
		new AlarmReceiver().onReceive(context, null);
	}

	public long getTime()
	{
		return m_Time;
	}

	public void setTime(long time)
	{
		m_Time = time;
	}

	public String getText()
	{
		return m_Text;
	}

	public void setText(String text)
	{
		m_Text = text;
	}

	/**
	 * Each post takes a new id from the shared counter, so posting one instance twice schedules
	 * two alarms and two records, and m_ID keeps only the second id.
	 */
	public void post()
	{
		m_ID = m_GlobalID++;
		((AlarmManager)m_Context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, m_Time, composeIntent());
		insertDatabaseRecord();
	}

	/**
	 * The PendingIntent is rebuilt rather than kept; AlarmManager matches it by receiver class and
	 * the "notify:<id>" data URI, not by extras, so a fresh build with the same id finds the
	 * scheduled alarm.
	 */
	public void cancel()
	{
		if (m_ID < 0)
			return;

		((AlarmManager)m_Context.getSystemService(Context.ALARM_SERVICE)).cancel(composeIntent());
		deleteDatabaseRecord(m_Context, m_ID);
	}

	/**
	 * m_Context must be an Activity, because the title and the tap intent come from it. Both the
	 * request code and the data URI use m_ID, which keeps the PendingIntents of different
	 * notifications apart.
	 */
	PendingIntent composeIntent()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(m_Context);
		builder.setDefaults(NotificationCompat.DEFAULT_ALL);
		builder.setAutoCancel(true);
		builder.setSmallIcon(m_Context.getApplicationInfo().icon);
		builder.setWhen(m_Time);
		builder.setTicker(m_Text);
		builder.setContentText(m_Text);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(m_Text));
		builder.setContentTitle(((Activity)m_Context).getTitle());
		// Tapping relaunches the activity with its current intent; FLAG_CANCEL_CURRENT replaces an
		// older PendingIntent that has the same id.
		builder.setContentIntent(PendingIntent.getActivity(m_Context, m_ID, ((Activity)m_Context).getIntent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		builder.setCategory(Notification.CATEGORY_RECOMMENDATION);
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);

		// Optional app resources override the defaults; a lookup that returns 0 means the resource
		// is absent, and the builder keeps what it has.
		int id = m_Context.getResources().getIdentifier("drawable/icon_notification", null, m_Context.getPackageName());
		
		if (id != 0)
			builder.setSmallIcon(id);

		id = m_Context.getResources().getIdentifier("color/app_accent", null, m_Context.getPackageName());

		if (id != 0)
			builder.setColor(ContextCompat.getColor(m_Context, id));

		id = m_Context.getResources().getIdentifier("raw/sound_notification", null, m_Context.getPackageName());

		if (id != 0)
		{
			builder.setDefaults(~NotificationCompat.DEFAULT_SOUND);
			builder.setSound(new Uri.Builder()
				.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
				.authority(m_Context.getResources().getResourcePackageName(id))
				.appendPath(m_Context.getResources().getResourceTypeName(id))
				.appendPath(m_Context.getResources().getResourceEntryName(id))
				.build());
		}

		Intent alarmIntent = new Intent(m_Context, AlarmReceiver.class);
		alarmIntent.setData(Uri.fromParts("notify", String.valueOf(m_ID), null));
		alarmIntent.putExtra("id", m_ID);
		alarmIntent.putExtra("notification", builder.build());

		// FLAG_ONE_SHOT lets this broadcast be sent only once.
		return PendingIntent.getBroadcast(m_Context, m_ID, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
	}

	void insertDatabaseRecord()
	{
		SharedPreferences dbHandle = m_Context.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor dbEditor = dbHandle.edit();
		// Appends "<id>:" to the list, e.g. "5:" and then "5:15:" after a second post; time and
		// text go under keys such as "time15" and "text15", and commit writes synchronously.
		dbEditor.putString(DATABASE_TOKEN_LIST, dbHandle.getString(DATABASE_TOKEN_LIST, "") + m_ID + DATABASE_TOKEN_SEPARATOR);
		dbEditor.putLong(DATABASE_TOKEN_TIME + m_ID, m_Time);
		dbEditor.putString(DATABASE_TOKEN_TEXT + m_ID, m_Text);
		dbEditor.commit();
	}

	static void deleteDatabaseRecord(Context context, int id)
	{
		SharedPreferences dbHandle = context.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor dbEditor = dbHandle.edit();
		// A leading separator lets every id be matched whole as ":<id>:", so 5 does not match in 15.
		String list = DATABASE_TOKEN_SEPARATOR + dbHandle.getString(DATABASE_TOKEN_LIST, "");
		String idString = DATABASE_TOKEN_SEPARATOR + Integer.toString(id) + DATABASE_TOKEN_SEPARATOR;
		int indexOfID;

		// Removes every occurrence of the id from the stored list, keeping the separator after it.
		while ((indexOfID = list.indexOf(idString)) >= 0)
			list = list.substring(0, indexOfID) + list.substring(indexOfID + idString.length() - 1);

		// Worked case: a stored "5:15:" becomes ":5:15:". Removing ":5:" while keeping its
		// trailing separator leaves ":15:", and dropping the leading separator stores "15:".
		dbEditor.putString(DATABASE_TOKEN_LIST, list.substring(1));
		dbEditor.remove(DATABASE_TOKEN_TIME + id);
		dbEditor.remove(DATABASE_TOKEN_TEXT + id);
		dbEditor.commit();
	}

	/**
	 * Instances get handle 0, and a missing time or text falls back to the constructor defaults of
	 * now and empty. An empty list yields an empty array, and a non-numeric token makes
	 * Integer.valueOf throw.
	 */
	public static Object[] queryScheduledNotifications(Context context)
	{
		Vector<KDNativeNotification> result = new Vector<KDNativeNotification>();
		SharedPreferences dbHandle = context.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);
		StringTokenizer st = new StringTokenizer(dbHandle.getString(DATABASE_TOKEN_LIST, ""), DATABASE_TOKEN_SEPARATOR);

		while (st.hasMoreTokens())
		{
			String idString = st.nextToken();
			KDNativeNotification notif = new KDNativeNotification(context, 0);
			notif.m_ID = Integer.valueOf(idString);
			notif.m_Time = dbHandle.getLong(DATABASE_TOKEN_TIME + idString, notif.m_Time);
			notif.m_Text = dbHandle.getString(DATABASE_TOKEN_TEXT + idString, notif.m_Text);
			result.add(notif);
		}

		return result.toArray();
	}

	public static class AlarmReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				if (intent == null || !intent.hasExtra("id") || !intent.hasExtra("notification"))
					return;

				int id = intent.getIntExtra("id", 0);
				// The record is removed before display, so a failure after this point still keeps
				// the notification out of queryScheduledNotifications.
				deleteDatabaseRecord(context, id);
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = intent.getParcelableExtra("notification");
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					// The channel is created once and cached in a static field, so its id, sound
					// and name come from the first notification shown in the process, and later
					// ones reuse it whatever their own sound.
					if (CHANNEL == null)
					{
						if (notification.sound != null)
						{
							CHANNEL = new NotificationChannel(notification.sound.getLastPathSegment(), notification.extras.getString(NotificationCompat.EXTRA_TITLE), NotificationManager.IMPORTANCE_DEFAULT);
							CHANNEL.setSound(notification.sound, new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build());
						}
						else
							CHANNEL = new NotificationChannel("default", notification.extras.getString(NotificationCompat.EXTRA_TITLE), NotificationManager.IMPORTANCE_DEFAULT);
						notificationManager.createNotificationChannel(CHANNEL);
					}

					// Rebuilds the notification so that it carries the cached channel's id.
					Notification.Builder builder = Notification.Builder.recoverBuilder(context, notification);
					builder.setChannelId(CHANNEL.getId());
					notification = builder.build();
				}

				notificationManager.notify(id, notification);
			}
			catch (Throwable e)
			{
				// Any failure is printed and swallowed, so a bad broadcast does not escape
				// onReceive.
				e.printStackTrace();
			}
		}
	}

	protected static NotificationChannel CHANNEL;
	/**
	 * Starts at the current time modulo 864,000,000 ms, which is ten days, so ids begin between 0
	 * and 863,999,999 and rise by one per post, well inside int range.
	 */
	protected static int m_GlobalID = (int)(System.currentTimeMillis() % (1000 * 60 * 60 * 24 * 10));

	protected static final String DATABASE_KEY			= "notifications";
	protected static final String DATABASE_TOKEN_LIST		= "list";
	protected static final String DATABASE_TOKEN_TIME		= "time";
	protected static final String DATABASE_TOKEN_TEXT		= "text";
	protected static final String DATABASE_TOKEN_SEPARATOR	= ":";

	protected Context m_Context;
	protected long m_Time;
	protected String m_Text;
	protected int m_ID;
}
