/*
 * Checks what happens when the app first starts under Robolectric: the application's own startup,
 * then MainActivity with no bell stored and with one bell stored. With no device saved by the
 * test, MainActivity opens AddBellGuideActivity and starts BellService. After a device is saved, a
 * freshly built MainActivity leaves the guide closed, still starts the service, and lists that
 * device by its uid.
 */
package com.solvodor.zrt.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.solvodor.lib.IotcManager;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.service.BellService;
import com.solvodor.zrt.ui.activity.AddBellGuideActivity;
import com.solvodor.zrt.ui.activity.MainActivity;
import com.tutk.IOTC.SimDoorbells;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestCase {

    @Test
    public void appStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric started BellApplication on fresh preferences before the test: JPush made its id
        assertNotNull(app.getSharedPreferences("cn.jpush.android.stand_in", Context.MODE_PRIVATE)
                .getString("registration_id", null));
        // That was also before AppTestCase reset the doorbell stand-in, so start the application again
        app.onCreate();
        // The three timeouts are compared as an ordered array, so changing any one value, or their
        // order, fails the test.
        assertArrayEquals(new int[]{8000, 8000, 8}, SimDoorbells.getTimeouts());

        // setup() takes the activity through create, start and resume, so every screen and service
        // it starts in those callbacks is recorded on its shadow.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes the entry from the shadow's queue, so later checks on
        // this activity would not see it again.
        assertEquals(AddBellGuideActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(BellService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // With a bell in the database the list shows it and the guide stays closed
        IotcManager.getDatabase().saveDevice(IotcManager.newDevice(ONLINE_UID));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs work the activity posted during setup, so the RecyclerView
        // has bound its rows before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no screen was started at all, which is stricter than checking only that the
        // guide is absent.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(BellService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.id_fragment_main_rv);
        assertEquals(1, list.getChildCount());
        // The row label equals the uid because the device was saved from newDevice without a name
        // of its own.
        assertEquals(ONLINE_UID, ((TextView) list.getChildAt(0).findViewById(R.id.id_name_tv)).getText().toString());
    }
}
