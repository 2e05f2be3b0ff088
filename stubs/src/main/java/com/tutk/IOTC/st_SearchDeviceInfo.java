/*
 * Stand-in for the TUTK IOTC P2P SDK (a device), written for this project from its call sites: one
 * doorbell found by IOTC_Search_Device_Result.
 */
package com.tutk.IOTC;

/**
 * UID and IP hold exactly the uid's and the address's ASCII bytes (no NUL padding), so
 * new String(UID) is the uid.
 */
public class st_SearchDeviceInfo {
    public byte[] UID;
    public byte[] IP;
    public int port;
}
