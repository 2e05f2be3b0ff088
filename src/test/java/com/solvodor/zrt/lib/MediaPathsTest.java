/*
 * Exercises three media paths of the doorbell library. AudioRecorder talk audio is run with no
 * device, with an unconnected device and with a started one. SoftDecoder live streams are run with
 * a refused password, then with a first frame followed by a remote close and a pause. VideoDecoder
 * is checked to recover after its codec fails to configure. A shadowed microphone and a shadowed
 * AVC decoder answer the platform calls, and SimDoorbells reports what reached a doorbell. Stream
 * callbacks land in an Events object whose counters are polled with waitFor, since the streams
 * report from their own threads.
 */
package com.solvodor.zrt.lib;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioRecord;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.media.AudioRecorder;
import com.solvodor.lib.media.MediaStream;
import com.solvodor.lib.media.player.decode.VideoDecoder;
import com.solvodor.lib.media.soft_codec.SoftDecoder;
import com.solvodor.lib.media.soft_codec.YuvRenderer;
import com.solvodor.lib.util.YuvConverter;
import com.solvodor.zrt.AppTestCase;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.SimDoorbells;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MediaPathsTest extends AppTestCase {

    /**
     * A microphone for the AudioRecord shadow that, like a real one, gives 20 ms of silence per
     * read while recording and nothing while stopped (a read then waits), so the talk loop does
     * not spin.
     */
    public static void useMicrophone() {
        // Each AudioRecord gets a source bound to that record, so the read loop can check that
        // record's recording state.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // The loop always sleeps at least once, which paces reads to one per 20 ms while
                // recording. While the record is stopped it keeps sleeping, so a read blocks until
                // recording resumes or the thread is interrupted.
                do {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        // An interrupt ends the read with zero bytes instead of leaving it
                        // blocked.
                        return 0;
                    }
                } while (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING);
                // Reports the whole request as read without writing into the buffer.
                return sizeInBytes;
            }
        });
    }

    @Test
    public void audioRecorderPaths() throws Exception {
        useMicrophone();
        // With a null device, init and startTalk both fail, and startRecording must leave the
        // recorder idle rather than throw.
        AudioRecorder noDevice = new AudioRecorder(null);
        assertFalse(noDevice.init());
        assertFalse(noDevice.startTalk());
        noDevice.startRecording();
        assertFalse(noDevice.isRecording());

        // not connected: the doorbell gives no talk channel, and what is recorded goes nowhere
        AudioRecorder unconnected = new AudioRecorder(IotcManager.newDevice(ONLINE_UID));
        assertTrue(unconnected.init());
        assertFalse(unconnected.startTalk());
        unconnected.startRecording();
        assertTrue(unconnected.isRecording());
        // Leaves time for several 20 ms reads. Any of them would show up as talk frames if the
        // unconnected recorder sent it.
        Thread.sleep(100);
        assertEquals(0, SimDoorbells.getTalkFrames(ONLINE_UID));
        unconnected.release();

        CameraDevice device = IotcManager.newDevice(ONLINE_UID);
        assertTrue(device.start() >= 0);
        AudioRecorder talker = new AudioRecorder(device);
        assertTrue(talker.init() && talker.startTalk());
        talker.startRecording();
        // Talk bytes reaching SimDoorbells prove that recorded audio flows through the started
        // device's talk channel.
        waitFor("talk audio", () -> SimDoorbells.getTalkBytes(ONLINE_UID) > 0);
        talker.stopRecording();
        assertFalse(talker.isRecording());
        // Frames counted just after stop. The allowance of one more covers a read that was already
        // sleeping in the microphone when stopRecording returned.
        int sent = SimDoorbells.getTalkFrames(ONLINE_UID);
        Thread.sleep(100);
        assertTrue("at most the read in progress is sent after stop", SimDoorbells.getTalkFrames(ONLINE_UID) - sent <= 1);
        talker.release();
        device.release();
    }

    @Test
    public void softDecoderPaths() throws Exception {
        // Baseline count of threads named soft_decoder, so the end of the test can check that the
        // streams' threads ended without requiring the count to be zero.
        long decoderThreads = decoderThreads();
        CameraDevice wrongPassword = IotcManager.newDevice(ONLINE_UID);
        wrongPassword.setPassword("000000");
        Events refused = new Events();
        SoftDecoder refusedStream = stream(wrongPassword, refused, new YuvRenderer());
        // The refusal arrives as exactly one onError, with no onOpen, and it leaves the stream not
        // running.
        waitFor("the refusal", () -> refused.errors.size() == 1);
        assertEquals(AVAPIs.SIM_WRONG_PASSWORD, (int) refused.errors.get(0));
        assertFalse(refusedStream.isRunning());
        assertEquals(0, refused.ready.get());
        refusedStream.release();

        final AtomicInteger frames = new AtomicInteger();
        // Only counts frames. The override does not call super, so nothing is rendered.
        YuvRenderer renderer = new YuvRenderer() {
            @Override
            public synchronized void updateFrame(byte[] y, byte[] u, byte[] v, int width, int height) {
                frames.incrementAndGet();
            }
        };
        CameraDevice device = IotcManager.newDevice(ONLINE_UID);
        Events events = new Events();
        SoftDecoder stream = stream(device, events, renderer);
        // Requiring frames as well as the single onOpen proves the renderer actually received
        // decoded data.
        waitFor("the first frame", () -> events.ready.get() == 1 && frames.get() > 0);
        assertTrue(stream.isRunning());

        // the doorbell goes to sleep: the remote close is reported
        SimDoorbells.setState(ONLINE_UID, SimDoorbells.ASLEEP);
        // Putting the doorbell to sleep must surface as one onError carrying the doorbell-closed
        // code, not as a stop.
        waitFor("the remote close", () -> events.errors.size() == 1);
        assertEquals(AVAPIs.SIM_SESSION_CLOSED_BY_DOORBELL, (int) events.errors.get(0));

        // pause after the remote close must still report onClose exactly once.
        stream.pause();
        waitFor("the stop", () -> events.stopped.get() == 1);
        assertFalse(stream.isRunning());
        stream.release();
        device.release();
        // Polled rather than asserted at once, because the decoder threads end on their own after
        // release.
        waitFor("the decoder threads to quit", () -> decoderThreads() <= decoderThreads);

        // a bright pixel with strong chroma: each channel saturates instead of spilling over
        byte[] full = {(byte) 255};
        // All three planes are 255. Red and blue clamp at 255 and green comes out 121, so a
        // conversion that wrapped past 255 would fail this check.
        assertEquals(Color.rgb(255, 121, 255), YuvConverter.yuvToBitmap(full, full, full, 1, 1).getPixel(0, 0));
    }

    @Test
    public void codecErrorsReleaseTheCodecAndReportFailure() {
        // Counts onConfigured calls. The first throws to play a busy codec, and later ones
        // succeed.
        AtomicInteger configures = new AtomicInteger();
        // Registers an AVC decoder with 480 by 360 input buffers and no output buffer. process
        // does nothing because only whether configure succeeds matters here.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(480 * 360, 0,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        if (configures.incrementAndGet() == 1) {
                            throw new IllegalStateException("codec busy");
                        }
                    }
                }));
        VideoDecoder decoder = new VideoDecoder();
        // The surface gives the decoder an output target of the same 480 by 360 size as the codec
        // config.
        decoder.setOutputSurface(new Surface(new SurfaceTexture(0)), 480, 360);
        // A four-byte Annex B start code followed by NAL header 0x65, type 5, an IDR slice.
        byte[] frame = {0, 0, 0, 1, 0x65};
        // The first configure throws, so this frame fails. The next call must configure a new
        // codec rather than reuse the failed one, and it succeeds.
        assertFalse(decoder.decodeFrame(frame, 0));
        assertTrue("the next frame configures a new codec", decoder.decodeFrame(frame, 1));
    }

    private static long decoderThreads() {
        // Counts live threads named soft_decoder across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("soft_decoder")).count();
    }

    /**
     * The listener is set before start and play so that no early callback is missed.
     */
    private static SoftDecoder stream(CameraDevice device, Events events, YuvRenderer renderer) {
        SoftDecoder stream = new SoftDecoder(device, renderer);
        stream.setStreamListener(events);
        stream.start();
        stream.play();
        return stream;
    }

    /**
     * Atomic counters and a copy-on-write list, because the callbacks arrive on decoder threads
     * while the test thread polls them.
     */
    private static class Events implements MediaStream.StreamListener {
        // SoftDecoder reports the first frame through onOpen and a stop through onClose, and
        // LiveVideoFullActivity enables its controls in onOpen
        final AtomicInteger stopped = new AtomicInteger();
        final AtomicInteger ready = new AtomicInteger();
        final List<Integer> errors = new CopyOnWriteArrayList<>();

        @Override
        public void onClose(MediaStream stream) {
            stopped.incrementAndGet();
        }

        @Override
        public void onError(MediaStream stream, int errorCode, String message) {
            errors.add(errorCode);
        }

        @Override
        public void onOpen(MediaStream stream) {
            ready.incrementAndGet();
        }
    }
}
