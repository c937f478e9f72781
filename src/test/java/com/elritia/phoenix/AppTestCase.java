/*
 * Base for the Robolectric tests: before each test it clears the core and store singletons, builds
 * PhoenixUnityActivity through create, start and resume, and runs one frame. A frame is one core
 * doUpdate followed by draining the main looper, so work posted to the main thread lands in the
 * same frame. Tests read the PhoenixUnity log tag as the ordered list of calls that reached native
 * code, and poll it with awaitEngine when the answer comes from a background thread.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a fresh process would and reads what reached the native stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
    protected ActivityController<PhoenixUnityActivity> controller;
    protected Application app;

    @Before
    public void startApp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        start();
    }

    /** A new process: the singletons go, preferences and files stay. */
    protected void restart() throws Exception
    {
        controller.pause().stop().destroy();
        start();
    }

    private void start() throws Exception
    {
        // Both static instances are set to null by reflection, as a new process would have them,
        // before the activity is built again.
        for (Field field : new Field[]{DCCore.class.getDeclaredField("sInstance"), DDStoreGoogle.class.getDeclaredField("s_instance")})
        {
            field.setAccessible(true);
            field.set(null, null);
        }
        // Clearing the log first means engineLog holds only what this start and the later steps
        // wrote.
        ShadowLog.clear();
        controller = Robolectric.buildActivity(PhoenixUnityActivity.class).setup();
        frames(1);
    }

    protected DCCore core() { return DCCore.getInstance(); }
    protected DMNotifications notifications() { return core().getDMNotifications(); }

    protected void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            core().doUpdate();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected List<String> engineLog()
    {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoenixUnity"))
            lines.add(item.msg);
        return lines;
    }

    /** Runs frames until a line starting so reaches the engine, as background threads answer. */
    protected void awaitEngine(String start) throws InterruptedException
    {
        // At most 250 tries with a 20 ms sleep each, about five seconds plus frame time, before
        // the assertion fails and prints the whole log.
        for (int i = 0; i < 250 && engineLog().stream().noneMatch(line -> line.startsWith(start)); i++)
        {
            frames(1);
            Thread.sleep(20);
        }
        assertTrue(start + " not in " + engineLog(), engineLog().stream().anyMatch(line -> line.startsWith(start)));
    }

    protected ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }
}
