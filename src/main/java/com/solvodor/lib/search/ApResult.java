/*
 * Holds one search hit with its IP, port and UID. DeviceSearcher fills it and passes it to
 * SearchCallback.onFound. Only uid can be read back. toString prints all three fields.
 */
package com.solvodor.lib.search;

public class ApResult {
    private String ip;
    private int port;
    private String uid;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "ApResult{" +
                "ip='" + ip + '\'' +
                ", port=" + port +
                ", uid='" + uid + '\'' +
                '}';
    }
}
