/*
 * Exercises the live view and the full-screen call screen against simulated doorbells that are
 * online, asleep or offline. Before each test, storage is mounted, permissions are granted, the
 * MediaPlayer shadow accepts any source, a microphone is set up through MediaPathsTest, and a fake
 * H.264 decoder counts the frames it handles. The tests hand the video view a surface texture
 * themselves, then capture, record and check the recording's first bytes. They also cover closing
 * on offline or asleep bells, answering a call with talk audio, releasing the connection on
 * destroy, and replacing the stream on a new intent.
 */
package com.solvodor.zrt.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.solvodor.lib.IotcManager;
import com.solvodor.lib.db.Message;
import com.solvodor.lib.media.MediaStream;
import com.solvodor.lib.media.player.StreamPlayer;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.lib.MediaPathsTest;
import com.solvodor.zrt.ui.activity.LiveActivity;
import com.solvodor.zrt.ui.activity.LiveVideoFullActivity;
import com.solvodor.zrt.util.ConnectionHelper;
import com.solvodor.zrt.util.MediaStorage;
import com.solvodor.zrt.util.RingPlayer;
import com.tutk.IOTC.SimDoorbells;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveViewTest extends AppTestCase {
    private Application app;
    /**
     * Counts decoder calls. A new test instance starts it at 0.
     */
    private final AtomicInteger decodedFrames = new AtomicInteger();
    @Before
    public void prepareDevice() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MediaPathsTest.useMicrophone();
        // a hardware decoder whose input buffers hold one frame of the configured size
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(480 * 360, 0, (in, out) -> decodedFrames.incrementAndGet()));
    }

    @Test
    public void liveView() throws Exception {
        addBell(ONLINE_UID);
        addBell(OFFLINE_UID);
        LiveActivity live = open(LiveActivity.class, uidIntent(LiveActivity.class, ONLINE_UID)).get();
        // the renderer hands the bound video view its texture, as a phone's would
        TextureView video = live.findViewById(R.id.id_live_video_surface);
        // Waits until the player has set a texture listener, since only then can a texture be
        // handed over.
        waitFor("the player bound to the video view", () -> video.getSurfaceTextureListener() != null);
        SurfaceTexture texture = new SurfaceTexture(0);
        video.setSurfaceTexture(texture);
        // Robolectric has no renderer, so the test sets the texture itself and calls the listener
        // with the view's size.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, video.getWidth(), video.getHeight());
        // player() reads the private streamPlayer field; the stream is ready only after frames
        // arrive.
        waitFor("video frames in the player", () -> player(live) != null && player(live).isReady());
        waitFor("frames through the decoder", () -> decodedFrames.get() > 0);
        waitFor("the spinner hidden on playing", () -> live.findViewById(R.id.id_live_video_loading_pb).getVisibility() == View.GONE);

        live.findViewById(R.id.id_live_capture).performClick();
        // The capture writes its .jpg at once, so it is checked without waiting.
        assertTrue(new File(MediaStorage.getCaptureDir()).list()[0].endsWith(".jpg"));

        live.findViewById(R.id.id_live_record).performClick();
        File[] records = new File(MediaStorage.getRecordDir()).listFiles();
        assertEquals(1, records.length);
        waitFor("video samples in the MP4", () -> records[0].length() > 0);
        // The first click started recording and this second click stops it, but only once the file
        // holds data.
        live.findViewById(R.id.id_live_record).performClick();
        assertStartsWithStartCode(records[0]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, a third click must not start recording, so the button stays
        // unselected.
        live.findViewById(R.id.id_live_record).performClick();
        assertFalse("no recording without storage", live.findViewById(R.id.id_live_record).isSelected());

        // Opening the offline bell shows the camera_offline toast and leaves the play button
        // visible.
        LiveActivity offline = open(LiveActivity.class, uidIntent(LiveActivity.class, OFFLINE_UID)).get();
        waitFor("the offline toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.camera_offline), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.id_play_btn).getVisibility());
    }

    @Test
    public void fullScreenLiveAndCall() throws Exception {
        addBell(ONLINE_UID);
        addBell(ASLEEP_UID);
        addBell(OFFLINE_UID);
        Message call = new Message();
        call.setUid(ONLINE_UID);
        call.setType(2000);
        // The call's time is stored in whole seconds, the current milliseconds divided by 1000.
        call.setTime(System.currentTimeMillis() / 1000);
        IotcManager.getDatabase().insertMessage(call);
        List<MediaPlayer> rings = new ArrayList<>();
        // The first player created after this line is the ring.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> rings.add(player));
        LiveVideoFullActivity.startCall(app, ONLINE_UID, call);
        LiveVideoFullActivity full = open(LiveVideoFullActivity.class, shadowOf(app).getNextStartedActivity()).get();
        assertTrue("rings with the default doorbell sound", RingPlayer.isDoorbellPlaying());
        waitFor("controls enabled", () -> full.findViewById(R.id.id_live_record).isEnabled());
        assertTrue(full.findViewById(R.id.id_live_sound).isSelected());
        // Polled until the thumbnail file exists and is not empty.
        waitFor("the list thumbnail", () -> MediaStorage.getThumbnailFile(app, ONLINE_UID) != null
                && MediaStorage.getThumbnailFile(app, ONLINE_UID).length() > 0);

        full.findViewById(R.id.id_live_capture).performClick();
        // The capture on this screen shows a preview popup, which is polled until it is showing.
        waitFor("the capture preview", () -> shadowOf(app).getLatestPopupWindow() != null
                && shadowOf(app).getLatestPopupWindow().isShowing());
        assertTrue(new File(MediaStorage.getCaptureDir()).list()[0].endsWith(".jpg"));

        full.findViewById(R.id.id_live_record).performClick();
        File[] records = new File(MediaStorage.getRecordDir()).listFiles();
        waitFor("video samples in the MP4", () -> records[0].length() > 0);
        full.findViewById(R.id.id_live_record).performClick();
        assertStartsWithStartCode(records[0]);

        // Sound is toggled off before answering, and the button must lose its selection.
        full.findViewById(R.id.id_live_sound).performClick();
        assertFalse(full.findViewById(R.id.id_live_sound).isSelected());
        full.findViewById(R.id.id_call_answer).performClick();
        assertFalse(RingPlayer.isPlaying());
        // Answering stops the ring and releases its player, which leaves it in the END state.
        assertEquals("the ring's player released", ShadowMediaPlayer.State.END, shadowOf(rings.get(0)).getState());
        // The single stored call changes from type 2000 to type 2001 when answered.
        assertEquals(2001, IotcManager.getDatabase().queryMessages(null, null).get(0).getType());
        assertTrue(full.findViewById(R.id.id_live_talk).isSelected());
        // Talk is on after answering, so the simulated bell must receive talk bytes.
        waitFor("talk audio at the doorbell", () -> SimDoorbells.getTalkBytes(ONLINE_UID) > 0);
        full.findViewById(R.id.id_live_talk).performClick();
        assertFalse(full.findViewById(R.id.id_live_talk).isSelected());

        LiveVideoFullActivity asleep = open(LiveVideoFullActivity.class, uidIntent(LiveVideoFullActivity.class, ASLEEP_UID)).get();
        // Advances the main looper by 15 s of virtual time. The sleeping bell never streams, so
        // the screen closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue("no stream for 15 s closes it", asleep.isFinishing());

        LiveVideoFullActivity offline = open(LiveVideoFullActivity.class, uidIntent(LiveVideoFullActivity.class, OFFLINE_UID)).get();
        waitFor("offline closes", offline::isFinishing);
        // An offline bell closes the screen after the offline toast.
        assertEquals(app.getString(R.string.offline), ShadowToast.getTextOfLatestToast());
    }

    private Intent uidIntent(Class<? extends Activity> cls, String uid) {
        return new Intent(app, cls).putExtra("uid", uid);
    }

    private static StreamPlayer player(LiveActivity live) throws Exception {
        // Reads the private streamPlayer field by name, so renaming the field breaks the test.
        Field field = LiveActivity.class.getDeclaredField("streamPlayer");
        field.setAccessible(true);
        return (StreamPlayer) field.get(live);
    }

    /** The recording holds H.264 samples as received, each starting with an Annex B start code. */
    private static void assertStartsWithStartCode(File mp4) throws Exception {
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(mp4)) {
            // read may return fewer bytes than asked for, so requiring 4 catches a file shorter
            // than a start code.
            assertEquals(4, in.read(head));
        }
        assertArrayEquals(new byte[]{0, 0, 0, 1}, head);
    }

    @Test
    public void fullScreenReleasesWhatItOpened() throws Exception {
        // a bell not stored: the screen closes, and its release still ends IOTC
        ActivityController<LiveVideoFullActivity> gone = Robolectric.buildActivity(LiveVideoFullActivity.class,
                uidIntent(LiveVideoFullActivity.class, ONLINE_UID)).setup();
        // With no stored bell, setup() already leaves the screen finishing.
        assertTrue(gone.get().isFinishing());
        gone.pause().stop().destroy();
        CountDownLatch released = new CountDownLatch(1);
        // Waits up to 10 s for a task queued on ConnectionHelper after the destroy. The check
        // below relies on this task running after the release.
        ConnectionHelper.execute(released::countDown);
        assertTrue(released.await(10, TimeUnit.SECONDS));
        // IotcManager's static initialized flag must be false once the screen's release has run.
        assertFalse(((AtomicBoolean) ReflectionHelpers.getStaticField(IotcManager.class, "initialized")).get());

        // a second call while the screen is open replaces the first stream
        addBell(ONLINE_UID);
        ActivityController<LiveVideoFullActivity> full = open(LiveVideoFullActivity.class, uidIntent(LiveVideoFullActivity.class, ONLINE_UID));
        waitFor("controls enabled", () -> full.get().findViewById(R.id.id_live_record).isEnabled());
        // Keeps the first stream now, because the field is replaced after newIntent.
        MediaStream first = ReflectionHelpers.getField(full.get(), "videoPlayer");
        // Delivers the same uid to the screen that is already open.
        full.newIntent(uidIntent(LiveVideoFullActivity.class, ONLINE_UID));
        waitFor("the first stream stopped", () -> !first.isRunning());
        // Reads the field again on each poll, so it sees the new stream.
        waitFor("the second stream decoding", () -> ((MediaStream) ReflectionHelpers.getField(full.get(), "videoPlayer")).isRunning());
    }
}
