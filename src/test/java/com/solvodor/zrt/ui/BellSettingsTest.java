/*
 * Tests the bell settings screen and renaming a bell under Robolectric. bellSettings starts a
 * local PushServer and points the push.server.url system property at it. It then covers a uid that
 * is not stored, a bell whose connect fails, and a connected bell whose motion and volume are
 * changed. It ends with deletion, which must close an open live view, remove the device, its
 * messages and its BellDataManager entry, and send rm_mapping to the push server. renameBell
 * checks the toast for an empty name, and that a saved name reaches both the database and a
 * settings screen that is still open. A hidden progress dialog marks the end of each load or
 * write.
 */
package com.solvodor.zrt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.db.Message;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.ui.activity.BellNameSettingActivity;
import com.solvodor.zrt.ui.activity.BellSettingsActivity;
import com.solvodor.zrt.ui.activity.LiveActivity;
import com.solvodor.zrt.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tpns.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 8 (bell settings) and 9 (rename a bell). */
public class BellSettingsTest extends AppTestCase {

    @Test
    public void bellSettings() throws Exception {
        PushServer push = new PushServer();
        push.start(0);
        // The URL is built from getPort after start, so it uses whichever port the server took.
        System.setProperty("push.server.url", "http://127.0.0.1:" + push.getPort() + "/tpns");
        try {
            addBell(ONLINE_UID);
            CameraDevice offline = addBell(OFFLINE_UID);
            // The offline bell's stored values, PIR on with strength 40 and volume 35, are what
            // the screen must keep showing after its connect fails.
            offline.setPirMotion(new CameraDevice.PirMotion(1, 40));
            offline.setSpeakerVolume(35);
            IotcManager.getDatabase().saveDevice(offline);
            // A message for ONLINE_UID at time 1000 lets the deletion step check that the bell's
            // messages are removed too.
            Message message = new Message();
            message.setUid(ONLINE_UID);
            message.setTime(1000L);
            IotcManager.getDatabase().insertMessage(message);
            Robolectric.buildActivity(MainActivity.class).setup();
            // The screen is also destroyed after setup, and it must still report finishing.
            assertTrue("a bell not stored closes the screen", Robolectric.buildActivity(BellSettingsActivity.class,
                    withUid(BellSettingsActivity.class, ASLEEP_UID)).setup().destroy().get().isFinishing());

            // a failed connect keeps the stored values, with the controls off
            BellSettingsActivity failed = settings(OFFLINE_UID);
            // The progress must exist and be hidden, so this passes only once the connect attempt
            // has ended.
            waitForProgressGone();
            assertEquals(failed.getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());
            Switch motion = failed.findViewById(R.id.id_motion_switch);
            SeekBar volume = failed.findViewById(R.id.id_audio_volume_seek);
            assertTrue(motion.isChecked());
            assertEquals(35, volume.getProgress());
            assertFalse(motion.isEnabled());
            assertFalse(volume.isEnabled());

            // A live view for the same uid stays open so that the deletion can be seen to finish
            // it as well.
            LiveActivity live = Robolectric.buildActivity(LiveActivity.class, withUid(LiveActivity.class, ONLINE_UID))
                    .setup().get();
            BellSettingsActivity activity = settings(ONLINE_UID);
            motion = activity.findViewById(R.id.id_motion_switch);
            volume = activity.findViewById(R.id.id_audio_volume_seek);
            // Enabled controls mark a completed connect and read, after which motion reads as
            // checked.
            waitFor("controls enabled", motion::isEnabled);
            assertTrue(motion.isChecked());
            assertTrue(volume.isEnabled());

            // Each change waits for its progress to close before the next one starts. The click
            // turns PIR off and the drag sets the volume to 100.
            motion.performClick();
            waitForProgressGone();
            dragToEnd(volume);
            waitForProgressGone();
            CameraDevice stored = IotcManager.getDatabase().findDevice(ONLINE_UID);
            assertEquals(0, stored.getPirMotion().getPirStatus());
            assertEquals(100, stored.getSpeakerVolume());
            CameraDevice doorbell = IotcManager.newDevice(ONLINE_UID);
            assertEquals(0, doorbell.queryPirMotion().getPirStatus());
            assertEquals(100, doorbell.querySpeakerVolume());
            doorbell.release();

            // Deletion must also remove the message inserted above. The rm_mapping request arrives
            // later, so it is awaited, and it must carry the uid and have received status 200.
            activity.findViewById(R.id.id_delete).performClick();
            waitFor("live view closed", live::isFinishing);
            assertTrue(activity.isFinishing());
            assertNull(IotcManager.getDatabase().findDevice(ONLINE_UID));
            assertTrue(IotcManager.getDatabase().queryMessages("uid=?", new String[]{ONLINE_UID}).isEmpty());
            assertNull(BellDataManager.getInstance().getBellByUid(ONLINE_UID));
            waitFor("rm_mapping sent", () -> push.getRequests().stream().anyMatch(r ->
                    "rm_mapping".equals(r.getCmd()) && ONLINE_UID.equals(r.getParams().get("uid")) && r.getStatus() == 200));
        } finally {
            // Stopping the server in finally frees it even when an assertion fails.
            push.stop();
        }
    }

    @Test
    public void renameBell() throws Exception {
        addBell(ONLINE_UID);
        BellSettingsActivity settings = settings(ONLINE_UID);
        // Opening settings first lets the rename be checked on a screen that is already open.
        waitForProgressGone();
        BellNameSettingActivity activity = Robolectric.buildActivity(BellNameSettingActivity.class,
                withUid(BellNameSettingActivity.class, ONLINE_UID)).setup().get();
        EditText name = activity.findViewById(R.id.id_name_et);
        // The name field starts with the uid because no name was stored.
        assertEquals(ONLINE_UID, name.getText().toString());

        // An empty name is refused with a toast and the screen stays open.
        name.setText("");
        activity.findViewById(R.id.id_title_done_tv).performClick();
        assertEquals(activity.getString(R.string.invalid_name), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        name.setText("Front door");
        activity.findViewById(R.id.id_title_done_tv).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("Front door", IotcManager.getDatabase().findDevice(ONLINE_UID).getName());
        assertEquals("Front door", ((TextView) settings.findViewById(R.id.id_bell_name)).getText().toString());
    }

    private static BellSettingsActivity settings(String uid) {
        // setup() runs the lifecycle to resume, so loading has already begun when this returns.
        return Robolectric.buildActivity(BellSettingsActivity.class, withUid(BellSettingsActivity.class, uid)).setup().get();
    }

    private static Intent withUid(Class<? extends Activity> screen, String uid) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("uid", uid);
    }

    /** Waits for the screen's progress dialog (loading or writing) to close. */
    private static void waitForProgressGone() throws Exception {
        // Only a dialog that exists and is no longer showing counts; while no dialog has been
        // shown, the wait keeps polling.
        waitFor("progress closed", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && !dialog.isShowing();
        });
    }

    /** A finger drag from the left end of the bar past its right end. */
    private static void dragToEnd(SeekBar bar) {
        // Down at x 0 and up at the bar's width, at half its height and 50 ms apart, which takes
        // the volume bar to 100.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
    }
}
