package com.solvodor.zrt.util;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.data.bean.ShareObject;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ShareCodecTest extends AppTestCase {

    @Test
    public void bellListRoundTrip() {
        CameraDevice first = IotcManager.newDevice(ONLINE_UID);
        CameraDevice second = IotcManager.newDevice(ASLEEP_UID);
        second.setUsername("guest");
        second.setPassword("p\"a\\ss wörd");
        String encoded = ShareCodec.encodeShares(Arrays.asList(first, second));

        List<ShareObject> shares = JSON.parseArray(new String(Base64.decode(encoded, Base64.DEFAULT)), ShareObject.class);
        assertEquals(2, shares.size());
        assertEquals(ONLINE_UID, shares.get(0).getUid());
        assertEquals("admin", shares.get(0).getAccount());
        assertEquals("888888", shares.get(0).getPwd());
        assertEquals(ASLEEP_UID, shares.get(1).getUid());
        assertEquals("guest", shares.get(1).getAccount());
        assertEquals("p\"a\\ss wörd", shares.get(1).getPwd());
        assertEquals("", ShareCodec.encodeShares(Collections.<CameraDevice>emptyList()));
        assertEquals("", ShareCodec.encodeShares(null));
    }

    @Test
    public void badShareCodes() {
        assertNull(ShareCodec.decodeShare(base64("null")));
        assertNull(ShareCodec.decodeShare(base64("{\"name\":\"x\"}")).getUid());
        try {
            ShareCodec.decodeShare("not a share code!");
            fail("decoded text that is not Base64");
        } catch (IllegalArgumentException expected) {
        }
        try {
            ShareCodec.decodeShare(base64("http://example.invalid/"));
            fail("decoded text that is not JSON");
        } catch (JSONException expected) {
        }
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }
}
