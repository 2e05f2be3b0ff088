/*
 * Tests DatabaseHelper against the fresh database that AppTestCase gives each test. The tests
 * cover saving a device twice under one uid, finding and deleting devices, and the ordering,
 * updating and deleting of messages. message() builds bare rows, and rows() flattens results into
 * "uid time type" strings so a whole list compares in one assertion.
 */
package com.solvodor.lib;

import com.solvodor.lib.db.DatabaseHelper;
import com.solvodor.lib.db.Message;
import com.solvodor.zrt.AppTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DatabaseHelperTest extends AppTestCase {

    @Test
    public void saveDeviceUpdatesTheStoredRowAndKeepsBellInfoWhenNoneIsGiven() {
        DatabaseHelper db = IotcManager.getDatabase();
        CameraDevice device = IotcManager.newDevice(ONLINE_UID);
        device.setName("Front door");
        device.setPassword("123456");
        device.setSpeakerVolume(7);
        device.setBellInfo(new CameraDevice.BellInfo("mcu1", "hw1", 80));
        device.setPirMotion(new CameraDevice.PirMotion(1, 3));
        db.saveDevice(device);

        CameraDevice update = IotcManager.newDevice(ONLINE_UID);
        update.setName("Back door");
        update.setPassword("654321");
        // The second device carries no bell info and no PIR data, which is what lets the test see
        // whether the stored ones survive.
        db.saveDevice(update);

        // A single row shows that the second save updated the first rather than inserting a new
        // one.
        assertEquals(1, db.queryDevices().size());
        CameraDevice found = db.findDevice(ONLINE_UID);
        assertEquals("Back door", found.getName());
        assertEquals("654321", found.getPassword());
        // The speaker volume takes the new device's default, not the 7 saved before, so only the
        // bell info and PIR values are kept from the old row.
        assertEquals(update.getSpeakerVolume(), found.getSpeakerVolume());
        assertEquals("mcu1", found.getBellInfo().getMcuVersion());
        assertEquals("hw1", found.getBellInfo().getHardVersion());
        assertEquals(80, found.getBellInfo().getBatteryCapacity());
        assertEquals(1, found.getPirMotion().getPirStatus());
        assertEquals(3, found.getPirMotion().getPirStrength());
    }

    @Test
    public void findAndDeleteDevice() {
        DatabaseHelper db = IotcManager.getDatabase();
        addBell(ONLINE_UID);
        addBell(ASLEEP_UID);
        // Null, empty and unknown uids all give null rather than throwing.
        assertNull(db.findDevice(null));
        assertNull(db.findDevice(""));
        assertNull(db.findDevice(OFFLINE_UID));

        db.deleteDevice(db.findDevice(ONLINE_UID));
        assertNull(db.findDevice(ONLINE_UID));
        assertEquals(ASLEEP_UID, db.findDevice(ASLEEP_UID).getUid());
        assertEquals(1, db.queryDevices().size());
    }

    @Test
    public void messagesAreQueriedNewestFirstUpdatedByTimeAndUidAndDeleted() {
        DatabaseHelper db = IotcManager.getDatabase();
        addBell(ONLINE_UID);
        addBell(ASLEEP_UID);
        db.insertMessage(message(ONLINE_UID, 20, 1));
        db.insertMessage(message(ASLEEP_UID, 30, 2000));
        db.insertMessage(message(ONLINE_UID, 10, 2000));
        // With no selection, all rows come back ordered newest first: times 30, 20 and 10 across
        // both bells.
        assertEquals(Arrays.asList(ASLEEP_UID + " 30 2000", ONLINE_UID + " 20 1", ONLINE_UID + " 10 2000"),
                rows(db.queryMessages(null, null)));
        assertEquals(Arrays.asList(ONLINE_UID + " 20 1", ONLINE_UID + " 10 2000"),
                rows(db.queryMessages("uid=?", new String[]{ONLINE_UID})));

        // A second row at time 10 under the other uid means the update below must match on both
        // uid and time.
        db.insertMessage(message(ASLEEP_UID, 10, 2000));

        Message answered = message(ONLINE_UID, 10, 2001);
        answered.setAlert("answered");
        // Only the ONLINE_UID row at time 10 changes to 2001 and "answered"; the ASLEEP_UID row at
        // time 10 keeps type 2000.
        db.updateMessage(answered);
        List<Message> online = db.queryMessages("uid=? and time=?", new String[]{ONLINE_UID, "10"});
        assertEquals(1, online.size());
        assertEquals(2001, online.get(0).getType());
        assertEquals("answered", online.get(0).getAlert());
        assertEquals(Arrays.asList(ASLEEP_UID + " 10 2000"),
                rows(db.queryMessages("time=? and event_type=?", new String[]{"10", "2000"})));

        // Deleting one uid's messages leaves that bell's device row, which the count of 2 devices
        // below confirms.
        db.deleteMessages(ONLINE_UID);
        assertEquals(Arrays.asList(ASLEEP_UID + " 30 2000", ASLEEP_UID + " 10 2000"), rows(db.queryMessages(null, null)));
        assertEquals(2, db.queryDevices().size());
        db.deleteAllMessages();
        assertTrue(db.queryMessages(null, null).isEmpty());
    }

    /**
     * The alert and url are left null.
     */
    private static Message message(String uid, long time, int type) {
        Message message = new Message();
        message.setUid(uid);
        message.setTime(time);
        message.setType(type);
        return message;
    }

    private static List<String> rows(List<Message> messages) {
        List<String> rows = new ArrayList<>();
        for (Message message : messages) {
            rows.add(message.getUid() + " " + message.getTime() + " " + message.getType());
        }
        return rows;
    }
}
