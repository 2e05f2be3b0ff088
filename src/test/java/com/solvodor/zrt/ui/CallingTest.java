/*
 * Robolectric tests for the ringtone picker and the incoming-call screen. Before each test, a fake
 * media provider supplies two system ringtones, so the picker lists a default row and two chimes.
 * The first test picks a chime, which is stored as a position, and then checks that a full-screen
 * call rings with that chime. The second test records every MediaPlayer created so it can check
 * the looping doorbell sound. It then answers one call, which opens the live view, and cancels
 * another, which posts a missed-call notification.
 */
package com.solvodor.zrt.ui;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.ui.activity.CallingActivity;
import com.solvodor.zrt.ui.activity.LiveActivity;
import com.solvodor.zrt.ui.activity.LiveVideoFullActivity;
import com.solvodor.zrt.ui.activity.RingtoneActivity;
import com.solvodor.zrt.util.Prefs;
import com.solvodor.zrt.util.RingPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallingTest extends AppTestCase {
    /**
     * Set in prepareDevice before every test, so each test reads the current application.
     */
    private Application app;
    /** The phone's two system ringtones, as the media provider lists them. */
    public static class SystemRingtones extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are exactly the projection the caller asked for, in the same
            // order.
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean one = uri.getPathSegments().size() == 4;
            // Only the internal volume has rows. Any other volume gets an empty cursor that still
            // has the requested columns.
            if (uri.getPathSegments().get(0).equals("internal")) {
                for (long id = 1; id <= 2; id++) {
                    // For a single-item uri, only the id parsed from the last segment passes. An
                    // id of 2 gives one row, "Chime 2", and an id outside 1..2 gives no rows.
                    if (!one || id == ContentUris.parseId(uri)) {
                        Object[] row = new Object[projection.length];
                        for (int i = 0; i < row.length; i++) {
                            // The _id column gets the long id. Every other requested column,
                            // whatever its name, gets the title "Chime n".
                            row[i] = "_id".equals(projection[i]) ? (Object) id : "Chime " + id;
                        }
                        cursor.addRow(row);
                    }
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports the same type.
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are accepted and ignored: insert returns null, and delete and update report 0
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void prepareDevice() {
        app = RuntimeEnvironment.getApplication();
        // Registered under MediaStore's authority, so the media-provider queries the app makes are
        // answered by SystemRingtones.
        Robolectric.setupContentProvider(SystemRingtones.class, MediaStore.AUTHORITY);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Every MediaPlayer source gets empty media info, so the shadow player accepts any data
        // source the app sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void ringtone() throws Exception {
        ActivityController<RingtoneActivity> screen = open(RingtoneActivity.class, new Intent(app, RingtoneActivity.class));
        RecyclerView list = screen.get().findViewById(R.id.id_activity_ringtone_rv);
        // Three items means the default row plus the provider's two chimes. The count is polled
        // because the list fills later.
        waitFor("the system ringtones", () -> list.getAdapter().getItemCount() == 3);
        // Rows exist as child views only after a measure and layout, which getChildAt and title
        // depend on.
        layOut(list);
        assertEquals(app.getString(R.string.ringtone_default), title(list, 0));
        assertEquals("Chime 2", title(list, 2));

        // Row 2 is "Chime 2", and the position stored for it is 1, one less than the row index.
        list.getChildAt(2).performClick();
        assertTrue(RingPlayer.isRingtonePlaying());
        assertEquals(1, Prefs.getRingtonePosition());
        // Pausing the picker must also stop the preview it started.
        screen.pause();
        assertFalse(RingPlayer.isPlaying());

        addBell(ONLINE_UID);
        // startCall only starts an activity, so the test opens the screen from the intent it
        // recorded.
        LiveVideoFullActivity.startCall(app, ONLINE_UID, null);
        open(LiveVideoFullActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(RingPlayer.isRingtonePlaying());
        // The ringing Ringtone's uri ends in id 2, the chime chosen above, which is read through
        // playingRingtone.
        assertEquals(2, ContentUris.parseId(playingRingtone().getUri()));
    }

    @Test
    public void callingScreen() throws Exception {
        CameraDevice bell = addBell(ONLINE_UID);
        bell.setName("Front door");
        IotcManager.getDatabase().saveDevice(bell);
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer created from here on. The first one is the calling screen's
        // ring.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = new Intent(app, CallingActivity.class).putExtra("uid", ONLINE_UID);

        CallingActivity answered = open(CallingActivity.class, intent).get();
        assertEquals("Front door", ((TextView) answered.findViewById(R.id.tv_camera_name)).getText().toString());
        // The ring plays the raw doorbell resource, and it loops until the call is answered or
        // cancelled.
        assertEquals(R.raw.doorbell, shadowOf(players.get(0)).getSourceResId());
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
        // Answering starts LiveActivity for the same uid and finishes the calling screen.
        answered.findViewById(R.id.iv_call_answer).performClick();
        Intent live = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(ONLINE_UID, live.getStringExtra("uid"));
        assertTrue(answered.isFinishing());

        // The same intent opens a second calling screen, this time to test the cancel path.
        CallingActivity cancelled = open(CallingActivity.class, intent).get();
        cancelled.findViewById(R.id.iv_call_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        // Cancelling posts a notification with id 2000. Its title is the missed_call string and
        // its text is the bell's name.
        Notification missed = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2000);
        assertEquals(app.getString(R.string.missed_call), shadowOf(missed).getContentTitle());
        assertEquals("Front door", shadowOf(missed).getContentText());
    }

    private static void layOut(RecyclerView list) {
        // A measure spec of 0 is UNSPECIFIED with size 0. The layout then gives the list a 480 by
        // 800 box, so it creates its visible rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    private static String title(RecyclerView list, int row) {
        // Reads the child view at that index, which works only after layOut and only for rows
        // inside the laid-out box.
        return ((TextView) list.getChildAt(row).findViewById(R.id.id_adapter_ringtone_name_tv)).getText().toString();
    }

    private static Ringtone playingRingtone() throws Exception {
        // Reads the private static field "ringtone". get(null) works only because the field is
        // static, and renaming the field makes getDeclaredField throw.
        Field field = RingPlayer.class.getDeclaredField("ringtone");
        field.setAccessible(true);
        return (Ringtone) field.get(null);
    }
}
