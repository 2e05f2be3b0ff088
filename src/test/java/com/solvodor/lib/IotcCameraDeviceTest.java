package com.solvodor.lib;

import com.solvodor.zrt.AppTestCase;
import com.tutk.IOTC.SimDoorbells;

import org.junit.Test;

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
        assertTrue(asleep.start() >= 0);
        assertTrue(asleep.isOnline());
        assertEquals(SimDoorbells.ONLINE, SimDoorbells.getState(ASLEEP_UID));
        asleep.release();

        CameraDevice offline = IotcManager.newDevice(OFFLINE_UID);
        offline.setOnline(true);
        assertEquals(-90, offline.start());
        assertFalse(offline.isOnline());

        assertEquals(-99999, IotcManager.newDevice("").connect());
    }

    @Test
    public void readsAndWritesReconnectAfterTheDoorbellDroppedTheSession() {
        CameraDevice device = IotcManager.newDevice(ONLINE_UID);
        assertTrue(device.start() >= 0);
        SimDoorbells.setState(ONLINE_UID, SimDoorbells.ASLEEP);

        CameraDevice.PirMotion pir = device.queryPirMotion();
        assertEquals(1, pir.getPirStatus());
        assertEquals(70, pir.getPirStrength());
        CameraDevice.BellInfo info = device.queryBellInfo();
        assertEquals("SIM-MCU-1.4.2", info.getMcuVersion());
        assertEquals("SIM-HW-2.0", info.getHardVersion());
        assertEquals(86, info.getBatteryCapacity());
        assertEquals(0, device.listWifi());
        List<CameraDevice.WifiApInfo> networks = device.apInfoList;
        assertEquals(3, networks.size());
        assertEquals("ApInfo{ssid='SimHome', mode=AVIOTC_WIFIAPMODE_MANAGED, enctype=AVIOTC_WIFIAPENC_WPA2_PSK_AES,"
                + " signal=82, status=connected with default gateway}", networks.get(0).toString());
        assertEquals("ApInfo{ssid='SimCafe Open', mode=AVIOTC_WIFIAPMODE_MANAGED, enctype=AVIOTC_WIFIAPENC_NONE,"
                + " signal=23, status=invalid ssid or disconnected}", networks.get(2).toString());

        SimDoorbells.setState(ONLINE_UID, SimDoorbells.ASLEEP);
        assertTrue(device.pushSpeakerVolume(150) >= 0);
        assertEquals(100, device.querySpeakerVolume());
        assertTrue(device.pushLedState(1) >= 0);
        assertEquals(1, device.queryLedState());

        SimDoorbells.setState(ONLINE_UID, SimDoorbells.OFFLINE);
        assertTrue(device.queryFlipState() < 0);
        assertTrue(device.getFlipState() < 0);
        assertEquals(-1, device.listWifi());
        assertEquals(3, device.apInfoList.size());
        assertFalse(device.isOnline());
    }
}
