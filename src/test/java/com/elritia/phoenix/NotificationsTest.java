/*
 * Drives notification scheduling through the core's DMNotifications and checks the outcome in the
 * shadow alarm and notification managers and in the native log. Each alarm's pending intent
 * carries the identifier extra, which scheduled() uses as its key. While the activity is resumed,
 * fired alarms and remote broadcasts go to native code; after pause and stop they are posted as
 * system notifications instead, and a tap on one delivers it when the activity returns. Restarts,
 * epoch handling, cancellation and the notification permission flow are covered too.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationsTest extends AppTestCase
{
    /**
     * The broadcast action for remote messages; the tap intent of a posted remote notification
     * carries it as well.
     */
    private static final String REMOTE_ACTION = "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY";

    /** Trigger times by identifier. */
    private Map<String, Long> scheduled()
    {
        // Keys come from the identifier extra in each alarm's saved intent, and values are trigger
        // times in Unix milliseconds.
        Map<String, Long> alarmTimes = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            alarmTimes.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.elritia.phoenix.DMNotifications.identifier"), alarm.triggerAtTime);
        return alarmTimes;
    }

    private void fireAll()
    {
        // fireAlarm sends each pending intent whatever its time, and the frame after runs the core
        // update and the main-looper work the broadcasts started.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            alarms().fireAlarm(alarm);
        frames(1);
    }

    private StatusBarNotification posted(String tag)
    {
        for (StatusBarNotification notification : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
            if (tag.equals(notification.getTag()))
                return notification;
        return null;
    }

    private void background()
    {
        // Pause and stop without destroy, so the core stays alive while the app is in the
        // background.
        controller.pause().stop();
    }

    @Test
    public void alarmReachesNativeCodeWhenActiveOrIsPostedAndTappedInTheBackground() throws Exception
    {
        long now = System.currentTimeMillis();
        notifications().showNotificationDelayed("daily", 60, "Your reward is ready", "reward-7");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        // A 60 second delay lands 60000 ms after now, with 5000 ms allowed for the time the call
        // takes.
        assertTrue(alarm.triggerAtTime >= now + 60000 && alarm.triggerAtTime < now + 65000);
        fireAll();
        assertTrue(engineLog().contains("DMNotifications.nativeReceiveLocalNotification(daily, reward-7)"));
        // While active, the alarm goes straight to native code and nothing is posted.
        assertNull(posted("daily"));

        notifications().showNotificationDelayed("chest", 60, "Your chest is open", "chest-3");
        notifications().showNotificationDelayed("match", 300, "Match moved to nine", "m-2");
        background();
        fireAll();
        // match fired too, since fireAll ignores trigger times, so cancelling it must also remove
        // its posted notification.
        notifications().cancelNotification("match");
        assertNull(posted("match"));
        Notification notification = posted("chest").getNotification();
        // The title is the app's label and the text is the notification body.
        assertEquals("Hockey All Stars 2", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your chest is open", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(engineLog().contains("DMNotifications.nativeReceiveLocalNotification(chest, chest-3)"));

        // Sending the tap intent starts PhoenixUnityActivity; only after the new intent and the
        // return to the foreground does chest reach native code, and by then its alarm is gone.
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoenixUnityActivity.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap);
        controller.restart().resume();
        assertTrue(engineLog().contains("DMNotifications.nativeReceiveLocalNotification(chest, chest-3)"));
        assertFalse(scheduled().containsKey("chest"));
    }

    @Test
    public void schedulesUseTheirEpochsAndCancelRemovesAlarms()
    {
        notifications().showNotificationAtTime("cup", 100, "Final", "cup-2");
        notifications().showNotificationAtUnixTime("season", 4102444800000L, "Season", "s-1");
        notifications().showNotificationAtUnixTime("final", 4102444900000L, "Final", "f-1");
        // showNotificationAtTime counts seconds from an epoch 978307200 seconds after the Unix
        // one, so 100 becomes 978307300000 ms; the Unix-time calls take milliseconds as given.
        assertEquals(Map.of("cup", (100 + 978307200L) * 1000, "season", 4102444800000L, "final", 4102444900000L), scheduled());

        // Cancelling one identifier leaves the others; cancelling all leaves no alarm.
        notifications().cancelNotification("cup");
        assertEquals(Map.of("season", 4102444800000L, "final", 4102444900000L), scheduled());
        notifications().cancelAllNotifications();
        assertEquals(Map.of(), scheduled());
    }

    @Test
    public void pendingNotificationsAreReArmedAfterRestartAndOverdueOnesCleared() throws Exception
    {
        notifications().showNotificationAtUnixTime("future", System.currentTimeMillis() + 3600000, "Later", "f-1");
        notifications().showNotificationAtUnixTime("overdue", System.currentTimeMillis() + 300, "Soon", "o-1");
        // The 400 ms sleep puts overdue 100 ms past its time before the restart.
        Thread.sleep(400);

        // At start only the pending notification is armed again; the overdue one is dropped
        // without reaching native code, and a second restart shows it stays dropped.
        restart();
        assertEquals(Set.of("future"), scheduled().keySet());
        assertFalse(engineLog().toString().contains("nativeReceiveLocalNotification"));
        restart();
        assertEquals(Set.of("future"), scheduled().keySet());
    }

    @Test
    public void remoteBroadcastReachesNativeCodeOrIsPostedInTheBackground()
    {
        // setPackage keeps the broadcast inside the app; the userdata extra is what native code
        // receives.
        Intent remote = new Intent(REMOTE_ACTION).setPackage(app.getPackageName())
                .putExtra("com.elritia.phoenix.DMNotifications.identifier", "push-1")
                .putExtra("com.elritia.phoenix.DMNotifications.userdata", "news-9")
                .putExtra("com.elritia.phoenix.DMNotifications.body", "New pack");
        app.sendBroadcast(remote);
        frames(1);
        assertTrue(engineLog().contains("DMNotifications.nativeReceiveRemoteNotification(news-9)"));

        background();
        // putExtra changes the same intent, so the second broadcast carries identifier push-2, the
        // tag it is posted under.
        app.sendBroadcast(remote.putExtra("com.elritia.phoenix.DMNotifications.identifier", "push-2"));
        frames(1);
        assertEquals(REMOTE_ACTION, shadowOf(posted("push-2").getNotification().contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void permissionIsRequestedOnceAndTheAnswerReachesNativeCode()
    {
        // Status is 1 before asking; the request returns 2 and status stays 2 while the answer is
        // awaited, then becomes 3 once granted.
        assertEquals(1, notifications().platformGetPermissionStatus());
        assertEquals(2, notifications().platformRequestPermissions());
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(DMNotifications.REQUEST_NOTIFICATION_PERMISSION, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertEquals(2, notifications().platformGetPermissionStatus());

        // The shadow grant and the result callback both say granted before status is read.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.get().onRequestPermissionsResult(46281, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        frames(1);
        assertTrue(engineLog().contains("DMNotifications.nativeReceivePermissions(true)"));
        assertEquals(3, notifications().platformGetPermissionStatus());
    }

    @Test
    public void refusedPermissionIsNotAskedAgainAndSettingsOpen()
    {
        notifications().platformRequestPermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // After a denial both status and a new request give 4, and no second request is made,
        // since the last request is still the same object.
        controller.get().onRequestPermissionsResult(46281, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(4, notifications().platformGetPermissionStatus());
        assertEquals(4, notifications().platformRequestPermissions());
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());

        // Settings open on the app's own notification page, named by its package.
        assertTrue(notifications().platformOpenNotificationSettings());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
