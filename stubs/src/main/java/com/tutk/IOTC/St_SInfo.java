/*
 * Stand-in for the TUTK IOTC P2P SDK (a device), written for this project from its call sites: the
 * session information IOTC_Session_Check fills in.
 */
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;

/**
 * What IOTC_Session_Check knows of a session: how it is connected (always LAN here), the
 * doorbell's uid and address, and the packets sent and received on it.
 */
public class St_SInfo {
    static final byte MODE_P2P = 0;
    static final byte MODE_RELAY = 1;
    static final byte MODE_LAN = 2;

    /** 0 P2P, 1 relay, 2 LAN. */
    public byte Mode;
    /** 0: this side is the client. */
    public byte CorD;
    public byte[] UID = new byte[0];
    public byte[] RemoteIP = new byte[0];
    public int RemotePort;
    /** IO controls and talk frames sent by the app. */
    public int TX_Packetcount;
    /** IO control replies and video and audio frames received by the app. */
    public int RX_Packetcount;
    public int IOTCVersion;

    @Override
    public String toString() {
        String mode = Mode == MODE_LAN ? "LAN" : Mode == MODE_RELAY ? "relay" : Mode == MODE_P2P ? "P2P" : "" + Mode;
        return "St_SInfo{mode=" + mode
                + ", cOrD=" + CorD
                + ", uid=" + new String(UID, StandardCharsets.US_ASCII)
                + ", remote=" + new String(RemoteIP, StandardCharsets.US_ASCII) + ":" + RemotePort
                + ", tx=" + TX_Packetcount
                + ", rx=" + RX_Packetcount
                + ", version=" + (IOTCVersion >>> 24) + "." + (IOTCVersion >> 16 & 0xff) + "."
                + (IOTCVersion >> 8 & 0xff) + "." + (IOTCVersion & 0xff)
                + '}';
    }
}
