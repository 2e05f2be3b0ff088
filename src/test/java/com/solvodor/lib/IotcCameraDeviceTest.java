/*
 * Drives CameraDevice against the simulated doorbells in SimDoorbells. The tests flip a doorbell's
 * state between ONLINE, ASLEEP and OFFLINE to force connect errors and dropped sessions. They
 * check return codes and parsed replies, and they check that every session opened is closed, so a
 * woken doorbell returns to ASLEEP. The last test counts receive-loop threads by scanning every
 * thread's stack.
 */
package com.solvodor.lib;

import com.solvodor.lib.media.AudioReceiver;
import com.solvodor.zrt.AppTestCase;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.SimDoorbells;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Connect error codes, and reply parsing with reconnects, of IotcCameraDevice. */
public class IotcCameraDeviceTest extends AppTestCase {

    @Test
    public void connectReinitialisesWakesAndStopsWhenOffline() {
        // IOTC not initialised (-12), then the doorbell asleep (-64): both end in a session
        CameraDevice asleep = IotcManager.newDevice(ASLEEP_UID);
        // A result of zero or above is success; it also woke the asleep doorbell, as the state
        // check below shows.
        assertTrue(asleep.start() >= 0);
        assertTrue(asleep.isOnline());
        assertEquals(SimDoorbells.ONLINE, SimDoorbells.getState(ASLEEP_UID));
        asleep.release();

        CameraDevice offline = IotcManager.newDevice(OFFLINE_UID);
        // The device is marked online first so the test can see start clear the flag.
        offline.setOnline(true);
        // An offline doorbell makes start return -90 and leaves the device offline.
        assertEquals(-90, offline.start());
        assertFalse(offline.isOnline());

        // An empty uid makes connect return -99999.
        assertEquals(-99999, IotcManager.newDevice("").connect());
    }

    @Test
    public void readsAndWritesReconnectAfterTheDoorbellDroppedTheSession() {
        CameraDevice device = IotcManager.newDevice(ONLINE_UID);
        assertTrue(device.start() >= 0);
        // The doorbell drops the session after start, so the next read must reconnect before it
        // can answer.
        SimDoorbells.setState(ONLINE_UID, SimDoorbells.ASLEEP);

        CameraDevice.PirMotion pir = device.queryPirMotion();
        assertEquals(1, pir.getPirStatus());
        assertEquals(70, pir.getPirStrength());
        CameraDevice.BellInfo info = device.queryBellInfo();
        assertEquals("SIM-MCU-1.4.2", info.getMcuVersion());
        assertEquals("SIM-HW-2.0", info.getHardVersion());
        assertEquals(86, info.getBatteryCapacity());
        // listWifi returns 0 on success and leaves the parsed networks in apInfoList; the
        // simulator reports three.
        assertEquals(0, device.listWifi());
        List<CameraDevice.WifiApInfo> networks = device.apInfoList;
        assertEquals(3, networks.size());
        assertEquals("ApInfo{ssid='SimHome', mode=AVIOTC_WIFIAPMODE_MANAGED, enctype=AVIOTC_WIFIAPENC_WPA2_PSK_AES,"
                + " signal=82, status=connected with default gateway}", networks.get(0).toString());
        assertEquals("ApInfo{ssid='SimCafe Open', mode=AVIOTC_WIFIAPMODE_MANAGED, enctype=AVIOTC_WIFIAPENC_NONE,"
                + " signal=23, status=invalid ssid or disconnected}", networks.get(2).toString());

        SimDoorbells.setState(ONLINE_UID, SimDoorbells.ASLEEP);
        // A volume of 150 is pushed but 100 is read back.
        assertTrue(device.pushSpeakerVolume(150) >= 0);
        assertEquals(100, device.querySpeakerVolume());
        assertTrue(device.pushFlipState(1) >= 0);
        assertEquals(1, device.queryFlipState());

        // Once the doorbell is offline, reads return negative values and listWifi returns -1. The
        // earlier list of three networks stays, and the device reports offline.
        SimDoorbells.setState(ONLINE_UID, SimDoorbells.OFFLINE);
        assertTrue(device.queryNightVision() < 0);
        assertTrue(device.getNightVision() < 0);
        assertEquals(-1, device.listWifi());
        assertEquals(3, device.apInfoList.size());
        assertFalse(device.isOnline());
    }

    @Test
    public void failedStartsAndReconnectsCloseTheSessionsTheyLeave() {
        // the session opened for a refused password is closed, so the woken doorbell sleeps again
        CameraDevice refused = IotcManager.newDevice(ASLEEP_UID);
        refused.setPassword("000000");
        // A refused password comes back as the simulator's wrong-password code rather than a
        // session.
        assertEquals(AVAPIs.SIM_WRONG_PASSWORD, refused.start());
        assertEquals(SimDoorbells.ASLEEP, SimDoorbells.getState(ASLEEP_UID));

        // a read that reconnects closes the dropped session before opening a new one
        CameraDevice device = IotcManager.newDevice(ASLEEP_UID);
        assertTrue(device.start() >= 0);
        SimDoorbells.setState(ASLEEP_UID, SimDoorbells.ASLEEP);
        // The read succeeds after the drop, which shows it reconnected.
        assertTrue(device.queryPirMotion() != null);
        device.release();
        // The doorbell being asleep again after release shows both the dropped session and the new
        // one were closed.
        assertEquals(SimDoorbells.ASLEEP, SimDoorbells.getState(ASLEEP_UID));
    }

    @Test
    public void releaseAndRestartEndTheReceiveLoops() throws Exception {
        // Loops are counted before the test starts, because threads from earlier tests may still
        // be running.
        int before = receiveLoops();
        CameraDevice device = IotcManager.newDevice(ONLINE_UID);
        assertTrue(device.start() >= 0);
        assertTrue(device.startVideo(null) >= 0);
        assertTrue(device.startAudio(null) >= 0);
        assertTrue(device.startTalk() >= 0);
        device.release();
        waitFor("the receive loops to end", () -> receiveLoops() <= before);

        // stop and start while the old loop waits in a receive: one loop runs on
        AudioReceiver receiver = new AudioReceiver(-1, null);
        receiver.start();
        Thread.sleep(50);
        receiver.stop();
        receiver.start();
        Thread.sleep(100);
        assertEquals(before + 1, receiveLoops());
        receiver.stop();
    }

    /** Threads in the run loop of a VideoReceiver or AudioReceiver. */
    private static int receiveLoops() {
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            // A thread counts once if any frame in its stack is a run method of a class ending in
            // .VideoReceiver or .AudioReceiver.
            loops += Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("run")
                    && frame.getClassName().matches(".*\\.(Video|Audio)Receiver")) ? 1 : 0;
        }
        return loops;
    }
}
