/*
 * Robolectric tests for notifications and downloads created through the native context. A posted
 * notification becomes an RTC_WAKEUP alarm plus a scheduled record, and firing the alarm's
 * PendingIntent shows it on the default channel and drops the record. Downloads go through
 * DownloadManager, whose host shadow exposes status, reason, byte counts and the local file as
 * fields. The tests set those fields directly to drive KDNativeDownload's state, error keys,
 * lookup by id, and the final move or cancel.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.g5e.host.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationDownloadTest {
    private Activity activity;
    private KDNativeContext context;

    /**
     * Each test starts a fresh activity; these tests check results rather than logged engine
     * calls, so the log is not cleared.
     */
    @Before
    public void start() {
        activity = Engine.start();
        context = Engine.context(activity);
    }

    @Test
    public void notificationIsScheduledAndShownWhenTheAlarmFires() throws Exception {
        final AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        final KDNativeNotification notification = context.kdCreateNotification(1);
        // Posting schedules one alarm at the notification's time, a minute ahead, and the record
        // reads back with the same text and time.
        notification.setTime(System.currentTimeMillis() + 60_000);
        notification.setText("Your squad is ready");
        notification.post();

        final ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(notification.getTime(), alarm.triggerAtTime);
        final Object[] scheduled = context.kdQueryScheduledNotifications();
        assertEquals(1, scheduled.length);
        assertEquals("Your squad is ready", ((KDNativeNotification) scheduled[0]).getText());
        assertEquals(notification.getTime(), ((KDNativeNotification) scheduled[0]).getTime());

        // The alarm fires as AlarmManager would deliver it.
        alarm.operation.send();
        Engine.idle();
        assertEquals(0, context.kdQueryScheduledNotifications().length);
        final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Game", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your squad is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(activity.getResources().getIdentifier("drawable/icon_notification", null, activity.getPackageName()), shown.getSmallIcon().getResId());
        assertEquals("default", shown.getChannelId());
        assertEquals("default", manager.getNotificationChannel("default").getId());
    }

    @Test
    public void cancelRemovesTheAlarmAndTheRecord() {
        final AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Cancelling a notification that was never posted must not throw; cancelling a posted one
        // removes both its alarm and its record.
        final KDNativeNotification never = context.kdCreateNotification(2);
        never.cancel();
        final KDNativeNotification notification = context.kdCreateNotification(3);
        notification.post();
        notification.cancel();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(0, context.kdQueryScheduledNotifications().length);

        // A broadcast without the extras, and init's null intent, show nothing.
        new KDNativeNotification.AlarmReceiver().onReceive(activity, new Intent());
        KDNativeNotification.init(activity);
        assertTrue(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void downloadIsEnqueuedAndFinishedIntoPlace() throws Exception {
        // With DOWNLOAD_WITHOUT_NOTIFICATION granted, the request is hidden from the downloads UI
        // and notifications, and a false last argument disallows metered networks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION");
        final KDNativeDownload download = context.kdCreateDownload("https://cdn.example.com/packs/level1.pak", "X-Token: abc\r\nRange: bytes=0-", false);
        final ShadowDownloadManager.Download service = ShadowDownloadManager.latest();
        assertEquals("https://cdn.example.com/packs/level1.pak", download.GetURL());
        // The header string is split on CRLF into name and value pairs, in order.
        assertEquals(Arrays.asList(Pair.create("X-Token", "abc"), Pair.create("Range", "bytes=0-")), service.headers());
        assertFalse(service.visibleInDownloadsUi());
        assertFalse(service.meteredAllowed());
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, service.notificationVisibility());
        // The file lands in the external files folder under the URL's file name with .G5_download
        // appended.
        assertEquals(new File(activity.getExternalFilesDir(null), "level1.pak.G5_download").getPath(), service.destination().getPath());
        assertEquals(KDNativeDownload.KD_DOWNLOAD_RUNNING, download.GetState());

        service.status = DownloadManager.STATUS_RUNNING;
        service.bytes = 10;
        service.total = 100;
        // GetBytes and GetBytesTotal read the current counts from the manager on each call.
        assertEquals(10, download.GetBytes());
        assertEquals(100, download.GetBytesTotal());
        assertEquals(KDNativeDownload.KD_DOWNLOAD_RUNNING, download.GetState());

        service.localFile.getParentFile().mkdirs();
        Files.write(service.localFile.toPath(), "pack".getBytes());
        service.status = DownloadManager.STATUS_SUCCESSFUL;
        assertEquals(KDNativeDownload.KD_DOWNLOAD_COMPLETED, download.GetState());
        // kdQueryDownload finds the same download from its id passed as a string.
        final KDNativeDownload found = context.kdQueryDownload(String.valueOf(service.id));
        assertEquals("https://cdn.example.com/packs/level1.pak", found.GetURL());
        final File target = new File(activity.getFilesDir(), "level1.pak");
        // Finish moves the downloaded file into place, deletes the temporary file and removes the
        // entry from the manager.
        download.Finish(target.getPath());
        assertEquals("pack", new String(Files.readAllBytes(target.toPath())));
        assertFalse(service.localFile.exists());
        assertNull(ShadowDownloadManager.get(service.id));
        // Both handles are destroyed, including the one returned by the lookup.
        download.destroy();
        found.destroy();
    }

    @Test
    public void downloadWithoutThePermissionShowsItsNotification() {
        // Without the permission the notification stays visible, and passing true allows metered
        // networks.
        context.kdCreateDownload("https://cdn.example.com/a.pak", null, true);
        assertTrue(ShadowDownloadManager.latest().meteredAllowed());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, ShadowDownloadManager.latest().notificationVisibility());
    }

    @Test
    public void downloadStatesAndReasonsMap() {
        final KDNativeDownload download = context.kdCreateDownload("https://cdn.example.com/a.pak", null, true);
        final ShadowDownloadManager.Download service = ShadowDownloadManager.latest();
        service.status = DownloadManager.STATUS_PAUSED;
        service.reason = DownloadManager.PAUSED_QUEUED_FOR_WIFI;
        // Paused while queued for Wi-Fi and failed for lack of space map to their localized keys.
        // Too many redirects maps to the fetch failure key, reason 0 gives null, and status 0
        // makes GetState throw KD_EINVAL.
        assertEquals(KDNativeDownload.KD_DOWNLOAD_PAUSED, download.GetState());
        assertEquals("download_paused_wifi_unavailable", download.GetLocalizedError());
        service.status = DownloadManager.STATUS_FAILED;
        service.reason = DownloadManager.ERROR_INSUFFICIENT_SPACE;
        assertEquals(KDNativeDownload.KD_DOWNLOAD_FAILED, download.GetState());
        assertEquals("download_failed_sdcard_full", download.GetLocalizedError());
        service.reason = DownloadManager.ERROR_TOO_MANY_REDIRECTS;
        assertEquals("download_failed_fetching_url", download.GetLocalizedError());
        service.reason = 0;
        assertNull(download.GetLocalizedError());
        service.status = 0;
        assertEquals(KDNativeError.KD_EINVAL, Engine.errorCode(download::GetState));
    }

    @Test
    public void unknownOrEmptyDownloadIdsAreNotFound() {
        // An empty id and an id with no matching download both throw KD_ENOENT.
        assertEquals(KDNativeError.KD_ENOENT, Engine.errorCode(() -> context.kdQueryDownload("")));
        assertEquals(KDNativeError.KD_ENOENT, Engine.errorCode(() -> context.kdQueryDownload("4242")));
    }

    @Test
    public void finishThrowsWhenTheTargetFolderIsMissingAndCancelDeletes() throws Exception {
        final KDNativeDownload download = context.kdCreateDownload("https://cdn.example.com/b.pak", null, true);
        final ShadowDownloadManager.Download service = ShadowDownloadManager.latest();
        service.localFile.getParentFile().mkdirs();
        Files.write(service.localFile.toPath(), "copy".getBytes());
        // A target in a folder that does not exist yet cannot be renamed to, nor copied to.
        final File blocked = new File(activity.getFilesDir(), "missing/b.pak");
        try {
            download.Finish(blocked.getPath());
            fail();
        }
        catch (java.io.IOException expected) {
        }
        // Even after the IOException, the manager's entry has been removed.
        assertNull(ShadowDownloadManager.get(service.id));

        final KDNativeDownload second = context.kdCreateDownload("https://cdn.example.com/c.pak", null, true);
        final ShadowDownloadManager.Download other = ShadowDownloadManager.latest();
        other.localFile.getParentFile().mkdirs();
        Files.write(other.localFile.toPath(), "c".getBytes());
        // Cancel deletes the local file and removes the entry from the manager.
        second.Cancel();
        assertFalse(other.localFile.exists());
        assertNull(ShadowDownloadManager.get(other.id));
    }
}
