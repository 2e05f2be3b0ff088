package com.solvodor.zrt.data;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.data.manager.BellDataManager;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BellDataManagerTest extends AppTestCase {
    private final BellDataManager manager = BellDataManager.getInstance();

    @Test
    public void saveBellReplacesSameUidElseAppends() {
        CameraDevice online = IotcManager.newDevice(ONLINE_UID);
        CameraDevice asleep = IotcManager.newDevice(ASLEEP_UID);
        manager.saveBell(online);
        manager.saveBell(asleep);
        manager.saveBell(null);
        assertEquals(Arrays.asList(online, asleep), manager.getBells());

        CameraDevice renamed = IotcManager.newDevice(ONLINE_UID);
        renamed.setExtraInfo("Front door");
        manager.saveBell(renamed);
        assertEquals(Arrays.asList(renamed, asleep), manager.getBells());
        // memory only
        assertNull(IotcManager.getDatabase().findDevice(ONLINE_UID));
    }

    @Test
    public void reloadBellsReplacesTheListWithDatabaseRows() {
        addBell(ONLINE_UID);
        manager.saveBell(IotcManager.newDevice(ASLEEP_UID));

        manager.reloadBells();
        assertEquals(1, manager.getBells().size());
        assertEquals(ONLINE_UID, manager.getBells().get(0).getUid());
    }

    @Test
    public void lookupsAndRemoval() {
        assertTrue(manager.isEmpty());
        CameraDevice named = IotcManager.newDevice(ONLINE_UID);
        named.setExtraInfo("Front door");
        manager.getBells().addAll(Arrays.asList(named, IotcManager.newDevice(ASLEEP_UID), IotcManager.newDevice(ONLINE_UID)));
        assertFalse(manager.isEmpty());

        assertSame(named, manager.getBellByUid(ONLINE_UID));
        assertNull(manager.getBellByUid(""));
        assertNull(manager.getBellByUid(OFFLINE_UID));
        assertSame(named, manager.getBellByName("Front door"));
        assertNull(manager.getBellByName(ONLINE_UID));

        // every entry with the uid goes
        manager.removeBell(ONLINE_UID);
        assertEquals(1, manager.getBells().size());
        assertEquals(ASLEEP_UID, manager.getBells().get(0).getUid());
    }
}
