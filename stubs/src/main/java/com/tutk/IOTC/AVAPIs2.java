/*
 * Stand-in for the TUTK IOTC P2P SDK (a device), written for this project from its call sites. The
 * project only names this class, where it looks error codes up by reflection
 * (ErrorCodeThrowable); every code this stand-in returns is declared in IOTCAPIs or AVAPIs.
 */
package com.tutk.IOTC;

public class AVAPIs2 {
}
