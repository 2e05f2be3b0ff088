/*
 * Turns device credentials (UID, username, password) into a shareable text code: ShareObject beans
 * are serialized to JSON with fastjson and then Base64-encoded, and decodeShare reverses this for
 * a single object.
 */
package com.solvodor.zrt.util;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.solvodor.lib.CameraDevice;
import com.solvodor.zrt.data.bean.ShareObject;

import java.util.ArrayList;
import java.util.List;

public class ShareCodec {
    public static String encodeShares(List<CameraDevice> list) {
        // A null or empty list yields "" rather than an encoded empty array.
        String encoded = "";
        if (list != null && !list.isEmpty()) {
            List<ShareObject> shares = new ArrayList<>(list.size());
            for (CameraDevice device: list){
                shares.add(new ShareObject(device.getUid(), device.getUsername(), device.getPassword()));
            }
            String json = JSON.toJSONString(shares);
            encoded = encodeBase64(json);
        }
        return encoded;
    }

    public static String encodeShare(String uid, String account, String pwd) {
        ShareObject shareObject = new ShareObject(uid, account, pwd);
        String json = JSON.toJSONString(shareObject);
        return encodeBase64(json);
    }

    public static ShareObject decodeShare(String encoded) {
        // Expects the single-object form from encodeShare; encodeShares produces a JSON array,
        // which is a different shape.
        String decoded = decodeBase64(encoded);
        ShareObject object = JSON.parseObject(decoded, ShareObject.class);
        if (object == null) return null;
        object.setUid(object.getUid());
        object.setAccount(object.getAccount());
        object.setPwd(object.getPwd());
        return object;
    }

    private static String encodeBase64(String json) {
        // Base64.DEFAULT wraps long output into lines and adds a trailing newline, and getBytes
        // uses the platform default charset.
        return new String(Base64.encode(json.getBytes(), Base64.DEFAULT));
    }

    private static String decodeBase64(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT));
    }
}
