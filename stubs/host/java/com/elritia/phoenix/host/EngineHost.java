/*
 * Stand-in for the engine's part in a run (the engine itself is not part of this build). It starts
 * PhoenixUnityActivity under Robolectric, runs doUpdate frames and makes the calls the engine makes
 * into the Java side, read one a line from the command file named on the command line. After each
 * command it prints what reached the stand-in native library's log (tag PhoenixUnity) and what the
 * command returned or changed. Error reports go to a local receiver that this program starts and
 * points the JVM's http.proxyHost/http.proxyPort at; it prints each report it gets.
 *
 * Usage: mvn -q test-compile exec:exec -Dcommands=stubs/host/example.commands
 */
package com.elritia.phoenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.elritia.phoenix.DCCore;
import com.elritia.phoenix.DDStoreGoogle;
import com.elritia.phoenix.DMNotifications;
import com.elritia.phoenix.PhoenixUnityActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

public class EngineHost
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 1 || !Files.isReadable(Paths.get(args[0])))
        {
            System.err.println("usage: EngineHost COMMAND_FILE");
            System.exit(2);
        }
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("  report receiver: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + "\n    " + body.replace("\n", "\n    "));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(receiver.getAddress().getPort()));
        System.setProperty("phoenix.commands", args[0]);
        // Robolectric prints each broadcast's receivers; the run shows what reached the engine instead.
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true) {
            @Override
            public PrintStream format(String format, Object... formatArgs)
            {
                return format.startsWith("Intent = %s; Matching wrappers") ? this : super.format(format, formatArgs);
            }
        });

        Result result = new JUnitCore().run(Session.class);
        receiver.stop(0);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session
    {
        private ActivityController<PhoenixUnityActivity> controller;
        private int logLinesShown = 0;

        @Test
        public void run() throws Exception
        {
            start();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("phoenix.commands"))))
            {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                System.out.println("> " + line);
                execute(line.split("\\s+", 6));
                frames(1);
                printEngineLog();
            }
        }

        private void start() throws InterruptedException
        {
            System.out.println("> start");
            controller = Robolectric.buildActivity(PhoenixUnityActivity.class).setup();
            waitMillis(300);
            printEngineLog();
        }

        private void execute(String[] a) throws Exception
        {
            DCCore core = DCCore.getInstance();
            DMNotifications notifications = core.getDMNotifications();
            DDStoreGoogle store = DDStoreGoogle.getInstance();
            Application app = RuntimeEnvironment.getApplication();
            switch (a[0])
            {
                case "frames": frames(Integer.parseInt(a[1])); break;
                case "wait": waitMillis(Long.parseLong(a[1])); break;
                case "background": controller.pause().stop(); break;
                case "foreground": controller.restart().resume(); break;
                case "restart":
                    // A new process: the old activity ends and the core is created again.
                    controller.pause().stop().destroy();
                    Field instance = DCCore.class.getDeclaredField("sInstance");
                    instance.setAccessible(true);
                    instance.set(null, null);
                    printEngineLog();
                    start();
                    break;
                case "notify_delayed": notifications.showNotificationDelayed(a[1], Long.parseLong(a[2]), text(a, 4), a[3]); break;
                case "notify_at": notifications.showNotificationAtTime(a[1], Long.parseLong(a[2]), text(a, 4), a[3]); break;
                case "notify_at_unix": notifications.showNotificationAtUnixTime(a[1], Long.parseLong(a[2]), text(a, 4), a[3]); break;
                case "cancel": notifications.cancelNotification(a[1]); break;
                case "cancel_all": notifications.cancelAllNotifications(); break;
                case "alarms":
                    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
                        System.out.println("  alarm at " + alarm.triggerAtTime + " for " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.elritia.phoenix.DMNotifications.identifier"));
                    break;
                case "fire_alarms":
                    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
                        alarms().fireAlarm(alarm);
                    break;
                case "notifications":
                    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    for (StatusBarNotification posted : manager.getActiveNotifications())
                        System.out.println("  notification " + posted.getTag() + ": " + posted.getNotification().extras.getCharSequence("android.title")
                                + " / " + posted.getNotification().extras.getCharSequence("android.text"));
                    break;
                case "tap":
                    for (StatusBarNotification posted : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
                    {
                        if (a[1].equals(posted.getTag()))
                        {
                            posted.getNotification().contentIntent.send();
                            Intent started = shadowOf(app).getNextStartedActivity();
                            System.out.println("  tap starts " + started);
                            controller.newIntent(started);
                        }
                    }
                    break;
                case "remote":
                    Intent remote = new Intent("com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY").setPackage(app.getPackageName());
                    remote.putExtra("com.elritia.phoenix.DMNotifications.identifier", a[1]);
                    remote.putExtra("com.elritia.phoenix.DMNotifications.userdata", a[2]);
                    remote.putExtra("com.elritia.phoenix.DMNotifications.body", text(a, 3));
                    app.sendBroadcast(remote);
                    break;
                case "permission_status": System.out.println("  status " + notifications.platformGetPermissionStatus()); break;
                case "permission_request":
                    Object before = shadowOf(controller.get()).getLastRequestedPermission();
                    System.out.println("  status " + notifications.platformRequestPermissions());
                    if (shadowOf(controller.get()).getLastRequestedPermission() != before)
                        System.out.println("  system asked for " + Arrays.toString(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions));
                    break;
                case "permission_answer": answerPermission(46281, Manifest.permission.POST_NOTIFICATIONS, a[1].equals("granted")); break;
                case "expansion_permission": answerPermission(32496, Manifest.permission.READ_EXTERNAL_STORAGE, a[1].equals("granted")); break;
                case "open_settings":
                    System.out.println("  opened " + notifications.platformOpenNotificationSettings() + ": " + shadowOf(app).getNextStartedActivity());
                    break;
                case "activity_result": shadowOf(controller.get()).callOnActivityResult(Integer.parseInt(a[1]), Integer.parseInt(a[2]), null); break;
                case "time_sync": core.storeTimeSynchronicity(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])); break;
                case "time_reset": core.resetTimeSynchronicity(); break;
                case "reset_timer": core.resetTimer(); break;
                case "error_report":
                    core.sendErrorReport(a[1], text(a, 2));
                    waitMillis(1500);
                    break;
                case "iabtcf_set": PreferenceManager.getDefaultSharedPreferences(app).edit().putString(a[1], a[2]).commit(); break;
                case "iabtcf":
                    Field privacy = DCCore.class.getDeclaredField("mDCPrivacy");
                    privacy.setAccessible(true);
                    Object module = privacy.get(core);
                    System.out.println("  " + module.getClass().getMethod("getIABTCFStringPositionAsBoolean", String.class, int.class)
                            .invoke(module, a[1], Integer.parseInt(a[2])));
                    break;
                case "store_products": store.setProducts(Arrays.copyOfRange(a, 1, a.length)); break;
                case "store_buy": System.out.println("  buy returned " + store.buy(a[1], false)); break;
                case "store_restore": System.out.println("  restore returned " + store.restorePurchases()); break;
                case "store_consume": store.consume(a[1], a[2]); break;
                case "store_acknowledge": store.acknowledge(a[1], a[2]); break;
                default: System.out.println("  unknown command");
            }
        }

        private static String text(String[] a, int from)
        {
            return String.join(" ", Arrays.asList(a).subList(Math.min(from, a.length), a.length));
        }

        private ShadowAlarmManager alarms()
        {
            Application app = RuntimeEnvironment.getApplication();
            return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        }

        /** The system's answer to a permission request, delivered to the activity. */
        private void answerPermission(int requestCode, String permission, boolean granted)
        {
            if (granted)
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            controller.get().onRequestPermissionsResult(requestCode, new String[]{permission},
                    new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }

        private void frames(int count)
        {
            for (int i = 0; i < count; i++)
            {
                DCCore.getInstance().doUpdate();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        /** Frames go on while background threads (HTTP, advertising ID) finish. */
        private void waitMillis(long millis) throws InterruptedException
        {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end)
            {
                frames(1);
                Thread.sleep(20);
            }
        }

        private void printEngineLog()
        {
            List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("PhoenixUnity");
            for (; logLinesShown < lines.size(); logLinesShown++)
                System.out.println("  engine: " + lines.get(logLinesShown).msg);
        }
    }
}
