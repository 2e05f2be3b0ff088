/*
 * Binds a UDP socket on loopback port 6699 and points bell.sync.host at loopback, then starts
 * BellService and reads what it sends. With two stored bells, each start sends at least five
 * identical packets holding the Base64 JSON bell list, and a second start sends the same list
 * again. With no bell stored, nothing arrives. Shutting down the service's executor after each
 * start ends its sending before the next start or the socket close.
 */
package com.solvodor.zrt.service;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.data.bean.ShareObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BellServiceTest extends AppTestCase {
    private DatagramSocket receiver;

    @Before
    public void listenOnSyncPort() throws Exception {
        System.setProperty("bell.sync.host", "127.0.0.1");
        // Bound before any service starts so no packet is missed. Binding throws if the fixed port
        // is already taken.
        receiver = new DatagramSocket(6699, InetAddress.getByName("127.0.0.1"));
    }

    @org.junit.After
    public void closeSyncPort() {
        receiver.close();
    }

    @Test
    public void bellListSyncBroadcast() throws Exception {
        addBell(ONLINE_UID);
        CameraDevice second = addBell(ASLEEP_UID);
        // Saving after setPassword stores the new password, which this bell's share must carry.
        second.setPassword("garage-pass");
        IotcManager.getDatabase().saveDevice(second);

        // MainActivity starts the service on each launch: a second start in the same process
        // binds the sync port again and sends the list again
        String first = null;
        // The 3 s timeout turns a missing packet into a SocketTimeoutException instead of a hang.
        receiver.setSoTimeout(3000);
        for (int start = 0; start < 2; start++) {
            BellService service = Robolectric.buildService(BellService.class).create().startCommand(0, 1).get();
            for (int i = 0; i < 5; i++) {
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                receiver.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength());
                // Every packet from both starts must equal the very first one received.
                if (first == null) {
                    first = text;
                }
                assertEquals(first, text);
            }
            // Shutting down and awaiting the executor ends this start's sending before the next
            // start binds again.
            service.executor.shutdown();
            assertTrue(service.executor.awaitTermination(5, TimeUnit.SECONDS));
        }
        // the list is ShareCodec's share objects as a JSON array, Base64 encoded
        List<ShareObject> shares = JSON.parseArray(new String(Base64.decode(first, Base64.DEFAULT)), ShareObject.class);
        assertEquals(2, shares.size());
        assertShare(shares.get(0), ONLINE_UID, "888888");
        assertShare(shares.get(1), ASLEEP_UID, "garage-pass");
    }

    @Test
    public void noBellSendsNothing() throws Exception {
        BellService service = Robolectric.buildService(BellService.class).create().startCommand(0, 1).get();
        service.executor.shutdown();
        assertTrue(service.executor.awaitTermination(5, TimeUnit.SECONDS));

        // 700 ms of silence after the executor has ended counts as nothing sent.
        receiver.setSoTimeout(700);
        try {
            receiver.receive(new DatagramPacket(new byte[4096], 4096));
            fail("a bell list was sent with no bell stored");
        } catch (SocketTimeoutException expected) {
            // nothing sent
        }
    }

    private static void assertShare(ShareObject share, String uid, String password) {
        assertEquals(uid, share.getUid());
        // Every share uses the admin account.
        assertEquals("admin", share.getAccount());
        assertEquals(password, share.getPwd());
    }
}
