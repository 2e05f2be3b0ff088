/*
 * Drives four bell detail screens under Robolectric: bell info, video, audio and motion settings.
 * Each test saves a bell, then opens a screen through start with the uid and an optional connected
 * extra. It polls with waitFor until the screen's delayed read reaches the views, then changes a
 * control. Each change is checked twice: in the database through stored, and on the doorbell
 * through a fresh IotcManager.newDevice handle that is released afterwards. Loads and writes
 * complete after the calls that start them return, so their effects are always awaited rather than
 * asserted at once.
 */
package com.solvodor.zrt.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.ui.activity.BellAudioSettingActivity;
import com.solvodor.zrt.ui.activity.BellInfoActivity;
import com.solvodor.zrt.ui.activity.BellMotionSettingActivity;
import com.solvodor.zrt.ui.activity.BellVideoSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 (bell info), 13 (video settings), 14 (audio settings), 15 (motion settings). */
public class BellDetailSettingsTest extends AppTestCase {

    @Test
    public void bellInfo() throws Exception {
        addBell(ONLINE_UID);
        BellInfoActivity activity = start(BellInfoActivity.class, ONLINE_UID, true);
        final TextView mcu = activity.findViewById(R.id.id_mcu_tv);
        waitFor("versions shown", () -> "SIM-MCU-1.4.2".equals(mcu.getText().toString()));
        assertEquals("SIM-HW-2.0", ((TextView) activity.findViewById(R.id.id_hardware_tv)).getText().toString());
        // The battery view's level is read by reflection from a field literally named level, so
        // renaming that field fails this line only at runtime.
        float battery = ReflectionHelpers.getField(activity.findViewById(R.id.id_battery_view), "level");
        assertEquals(86f, battery, 0f);
        // The values shown must also have been written into the stored device, so the screen
        // persists what it reads as well as displaying it.
        CameraDevice.BellInfo stored = IotcManager.getDatabase().findDevice(ONLINE_UID).getBellInfo();
        assertEquals("SIM-MCU-1.4.2", stored.getMcuVersion());
        assertEquals("SIM-HW-2.0", stored.getHardVersion());
        assertEquals(86, stored.getBatteryCapacity());

        // ASLEEP_UID is never added in this test, so there is no stored row for it and the screen
        // is expected to finish during setup.
        assertTrue("a bell not stored closes the screen", start(BellInfoActivity.class, ASLEEP_UID, true).isFinishing());
    }

    @Test
    public void videoSettings() throws Exception {
        addBell(ONLINE_UID);
        BellVideoSettingActivity activity = start(BellVideoSettingActivity.class, ONLINE_UID, true);
        Switch flip = activity.findViewById(R.id.id_flip_switch);
        Switch night = activity.findViewById(R.id.id_night_mode_switch);
        View high = activity.findViewById(R.id.id_resolution_high_iv);
        // The high-resolution marker becoming visible signals that the read has finished, so the
        // switches and stored values are checked only after it.
        waitFor("resolution read", () -> high.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.id_resolution_standard_iv).getVisibility());
        assertFalse(flip.isChecked());
        assertFalse(night.isChecked());
        // The read values 0, 0 and 1 for flip, night vision and resolution must also be in the
        // database before any control is touched.
        CameraDevice read = stored(ONLINE_UID);
        assertEquals(0, read.getFlipState());
        assertEquals(0, read.getNightVision());
        assertEquals(1, read.getResolution());

        // Each click's save is awaited before the next click, so the three writes never overlap.
        flip.performClick();
        waitFor("flip saved", () -> stored(ONLINE_UID).getFlipState() == 1);
        night.performClick();
        waitFor("night vision saved", () -> stored(ONLINE_UID).getNightVision() == 1);
        // The third resolution row saves value 2, after which the super marker is the one shown.
        activity.findViewById(R.id.id_video_resolution_3).performClick();
        waitFor("resolution saved", () -> stored(ONLINE_UID).getResolution() == 2);
        waitFor("super shown", () -> activity.findViewById(R.id.id_resolution_super_iv).getVisibility() == View.VISIBLE);
        // A separate handle queries the doorbell itself, which proves the writes reached the
        // device and not only the database.
        CameraDevice doorbell = IotcManager.newDevice(ONLINE_UID);
        assertEquals(1, doorbell.queryFlipState());
        assertEquals(1, doorbell.queryNightVision());
        assertEquals(2, doorbell.queryResolution());
        doorbell.release();

        // Passing false for connected disables the flip switch, the night mode switch and the
        // first resolution row.
        BellVideoSettingActivity disconnected = start(BellVideoSettingActivity.class, ONLINE_UID, false);
        assertFalse(((Switch) disconnected.findViewById(R.id.id_flip_switch)).isEnabled());
        assertFalse(((Switch) disconnected.findViewById(R.id.id_night_mode_switch)).isEnabled());
        assertFalse(disconnected.findViewById(R.id.id_video_resolution_1).isEnabled());
    }

    @Test
    public void videoSettingsReadWriteNothingBack() throws Exception {
        addBell(ONLINE_UID);
        CameraDevice doorbell = IotcManager.newDevice(ONLINE_UID);
        // Flip is set to 1 on the device before the screen opens, so the load checks the switch.
        // The check below confirms that setting the switch from the load did not start a write.
        doorbell.pushFlipState(1);
        doorbell.release();
        BellVideoSettingActivity activity = start(BellVideoSettingActivity.class, ONLINE_UID, true);
        waitFor("flip read", ((Switch) activity.findViewById(R.id.id_flip_switch))::isChecked);
        // the last progress shown is the load's, not a write's
        assertEquals(activity.getString(R.string.loading_data),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void audioSettings() throws Exception {
        addBell(ONLINE_UID);
        // Passing null leaves the connected extra out entirely; the audio and motion screens are
        // opened without it.
        BellAudioSettingActivity activity = start(BellAudioSettingActivity.class, ONLINE_UID, null);
        final SeekBar volume = activity.findViewById(R.id.id_volume_seek);
        final TextView percent = activity.findViewById(R.id.id_volume_tv);
        // The label is the read volume followed by a percent sign, so a read of 60 gives "60%" and
        // a progress of 60.
        waitFor("volume read", () -> "60%".equals(percent.getText().toString()));
        assertEquals(60, volume.getProgress());

        // The label follows the drag at once and is asserted directly, while the save finishes
        // later and is awaited.
        dragToEnd(volume);
        assertEquals("100%", percent.getText().toString());
        waitFor("volume saved", () -> stored(ONLINE_UID).getSpeakerVolume() == 100);
        CameraDevice doorbell = IotcManager.newDevice(ONLINE_UID);
        assertEquals(100, doorbell.querySpeakerVolume());
        doorbell.release();
    }

    @Test
    public void motionSettings() throws Exception {
        addBell(ONLINE_UID);
        BellMotionSettingActivity activity = start(BellMotionSettingActivity.class, ONLINE_UID, null);
        final Switch motion = activity.findViewById(R.id.id_motion_switch);
        final View loading = activity.findViewById(R.id.id_loading_pb);
        // The PIR status reads as on, so the switch starts checked. Also waiting for the progress
        // to hide keeps the click below from landing during the load.
        waitFor("PIR read", motion::isChecked);
        waitFor("load ended", () -> loading.getVisibility() == View.GONE);

        motion.performClick();
        // the stored status reads 0 before any save, so the hidden progress marks the write's end
        waitFor("PIR saved", () -> loading.getVisibility() == View.GONE && stored(ONLINE_UID).getPirMotion().getPirStatus() == 0);
        CameraDevice doorbell = IotcManager.newDevice(ONLINE_UID);
        // After the switch turns off, the device reports status 0 together with strength 70.
        assertEquals(0, doorbell.queryPirMotion().getPirStatus());
        assertEquals(70, doorbell.queryPirMotion().getPirStrength());
        doorbell.release();
    }

    /** Starts a screen with the uid extra and, unless null, the connected extra. */
    private static <T extends Activity> T start(Class<T> screen, String uid, Boolean connected) {
        // uid is always set. connected is set as a primitive boolean only when given, so null
        // leaves the extra absent rather than false.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("uid", uid);
        if (connected != null) {
            intent.putExtra("connected", connected.booleanValue());
        }
        // setup() runs the lifecycle to resume, so the returned activity has already started its
        // load.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Each call reads the database row again, so waitFor lambdas see saves made after the lambda
     * was created.
     */
    private static CameraDevice stored(String uid) {
        return IotcManager.getDatabase().findDevice(uid);
    }

    /** A finger drag from the left end of the bar past its right end. */
    private static void dragToEnd(SeekBar bar) {
        // Three events share down time t and run 50 ms apart from x 0 to the bar's width at half
        // its height. The bar ends at its maximum, which is 100 in this test.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
    }
}
