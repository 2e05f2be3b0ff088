/*
 * Shared JUnit base run under Robolectric. Before each test it resets the simulated doorbells and
 * clears the DatabaseHelper, EventBus and IOTC statics by reflection, so each test builds them
 * anew. It also empties the bell list. After each test it closes the screens that open() started,
 * waits until ConnectionHelper runs a marker task, and restores the push server property. addBell,
 * open and waitFor are the helpers the tests build on.
 */
package com.solvodor.zrt;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.db.DatabaseHelper;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.util.ConnectionHelper;
import com.tutk.IOTC.SimDoorbells;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: each test gets a fresh database, bell list, event bus, IOTC flag and
 * simulated doorbells, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * These three uids name the doorbells the simulator reports as online, asleep and offline.
     */
    public static final String ONLINE_UID = "SIMONLINE00000000001";
    public static final String ASLEEP_UID = "SIMASLEEP00000000002";
    public static final String OFFLINE_UID = "SIMOFFLINE0000000003";
    /** The push server setting the build gives, put back after tests that point it elsewhere. */
    private static final String PUSH_SERVER_URL = System.getProperty("push.server.url");

    @Before
    public void resetProcessState() throws Exception {
        SimDoorbells.reset();
        // Nulling a singleton field makes the next access build a new instance. A field name that
        // no longer matches throws NoSuchFieldException and fails every test.
        setStatic(DatabaseHelper.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        // A fresh false flag makes IotcManager initialise IOTC again in the next test.
        setStatic(IotcManager.class, "initialized", new java.util.concurrent.atomic.AtomicBoolean(false));
        // The shared bell list is emptied in place, because the manager instance itself is kept.
        BellDataManager.getInstance().getBells().clear();
    }

    /** Screens opened with open(), closed after the test. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Closes the screens and waits for the release they hand to ConnectionHelper's thread. */
    @After
    public void closeScreens() throws Exception {
        for (ActivityController<?> screen : screens) {
            // pause, stop and destroy follow the Android lifecycle order.
            screen.pause().stop().destroy();
        }
        CountDownLatch released = new CountDownLatch(1);
        ConnectionHelper.execute(released::countDown);
        // The marker task counts down once ConnectionHelper runs it; if that takes more than 10
        // seconds, the test fails.
        assertTrue(released.await(10, TimeUnit.SECONDS));
    }

    @After
    public void restorePushServerUrl() {
        System.setProperty("push.server.url", PUSH_SERVER_URL);
    }

    /** Stores a bell with the app's default account, as adding one does. */
    protected CameraDevice addBell(String uid) {
        CameraDevice device = IotcManager.newDevice(uid);
        IotcManager.getDatabase().saveDevice(device);
        BellDataManager.getInstance().saveBell(device);
        return device;
    }

    /** Starts a screen with its intent; it is closed after the test. */
    protected <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume before it returns.
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        return screen;
    }

    /** Runs the main looper until the condition holds, for work that other threads post back. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polling lasts at most 15 seconds, checking every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs tasks that other threads posted to it, so their results
            // can be seen by the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        // setAccessible lets the reset write private static fields of other classes.
        field.setAccessible(true);
        field.set(null, value);
    }
}
