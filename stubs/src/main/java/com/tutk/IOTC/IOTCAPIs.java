/*
 * Stand-in for the TUTK IOTC P2P SDK (a device), written for this project from its call sites:
 * the IOTC layer (initialisation, sessions to doorbells by uid, wake-up, online check, LAN and
 * device search). It talks to the simulated doorbells of SimDoorbells, not to a network.
 */
package com.tutk.IOTC;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Static calls as the project makes them. Negative results are the codes below (the project names
 * them by reflection, ErrorCodeThrowable); the names are this stand-in's own.
 */
public class IOTCAPIs {
    /** The IOTC layer is not initialised (IOTC_Initialize2 not called, or IOTC_DeInitialize since). */
    public static final int SIM_NOT_INITIALISED = -12;
    /** The doorbell is asleep; IOTC_WakeUp_WakeDevice wakes it. */
    public static final int SIM_DOORBELL_ASLEEP = -64;
    /** The doorbell is offline, or no doorbell has that uid. */
    public static final int SIM_DOORBELL_OFFLINE = -90;
    /** The doorbell dropped the session (went to sleep or offline). */
    public static final int SIM_REMOTE_TIMED_OUT = -23;
    /** No open session has that id. */
    public static final int SIM_NO_SUCH_SESSION = -30001;
    /** Every IOTC channel of the session is in use. */
    public static final int SIM_NO_FREE_CHANNEL = -30002;

    /** IP the simulated doorbells answer LAN searches from. */
    static final String LAN_IP = "127.0.0.1";

    /**
     * udpPort is ignored and no socket is bound, unlike the SDK, which binds its UDP socket to
     * that port (0 picks any free one).
     */
    public static int IOTC_Initialize2(int udpPort) {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.initialized = true;
            return 0;
        }
    }

    /** Closes every session and channel, as the SDK does. */
    public static int IOTC_DeInitialize() {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.closeAllSessions();
            SimDoorbells.searchEndsAt = 0;
            SimDoorbells.initialized = false;
            return 0;
        }
    }

    /**
     * Only recorded for SimDoorbells.getTimeouts, and no call here waits on it, whereas the SDK
     * uses it to bound its network detection.
     */
    public static void IOTC_Setup_DetectNetwork_Timeout(int timeoutMs) {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.detectNetworkTimeoutMs = timeoutMs;
        }
    }

    /**
     * Only recorded: IOTC_Connect_ByUID here finishes at once and never times out, unlike the
     * SDK's connect, which gives up after this timeout.
     */
    public static void IOTC_Setup_P2PConnection_Timeout(int timeoutMs) {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.p2pConnectionTimeoutMs = timeoutMs;
        }
    }

    /**
     * Only recorded: a session here is lost only through SimDoorbells.setState, never for silence,
     * whereas the SDK drops a session whose peer stays quiet this long.
     */
    public static void IOTC_Setup_Session_Alive_Timeout(int timeoutSec) {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.sessionAliveTimeoutSec = timeoutSec;
        }
    }

    /** Puts the stand-in's version, one byte a part (1.0.0.0), into version[0]. */
    public static void IOTC_Get_Version(int[] version) {
        version[0] = SimDoorbells.VERSION;
    }

    /**
     * Returns 0 at once (or SIM_NOT_INITIALISED) and answers on another thread through
     * callback.onLineResultCB(int result, byte[] userData), handing userData back: 0 online,
     * SIM_DOORBELL_ASLEEP, SIM_DOORBELL_OFFLINE (also for an unknown uid), or SIM_NOT_INITIALISED.
     * The callback's method is found by name, as the SDK's native code does.
     */
    public static int IOTC_Check_Device_On_Line(String uid, int timeoutMs, final byte[] userData, final Object callback) {
        // timeoutMs is ignored: the state is read once under LOCK and handed to the callback
        // thread without any wait, where the SDK may wait up to timeoutMs for the device to
        // answer.
        final int result;
        synchronized (SimDoorbells.LOCK) {
            if (!SimDoorbells.initialized) {
                result = SIM_NOT_INITIALISED;
            } else {
                result = stateCode(SimDoorbells.bells.get(uid));
            }
        }
        Thread answer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Method method = callback.getClass().getMethod("onLineResultCB", int.class, byte[].class);
                    method.setAccessible(true);
                    method.invoke(callback, result, userData);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("onLineResultCB(int, byte[]) not callable on " + callback, e);
                }
            }
        }, "sim-iotc-online-check");
        answer.setDaemon(true);
        answer.start();
        return result == SIM_NOT_INITIALISED ? result : 0;
    }

    /** A new session id, or SIM_NOT_INITIALISED, SIM_DOORBELL_ASLEEP, SIM_DOORBELL_OFFLINE. */
    public static int IOTC_Connect_ByUID(String uid) {
        synchronized (SimDoorbells.LOCK) {
            if (!SimDoorbells.initialized) {
                return SIM_NOT_INITIALISED;
            }
            SimDoorbells.Bell bell = SimDoorbells.bells.get(uid);
            int code = stateCode(bell);
            if (code < 0) {
                return code;
            }
            int sid = SimDoorbells.nextSessionId++;
            SimDoorbells.sessions.put(sid, new SimDoorbells.Session(sid, bell));
            return sid;
        }
    }

    /**
     * Wakes an asleep doorbell: it is online until its last session closes. 0 for an online or
     * woken doorbell, SIM_DOORBELL_OFFLINE for an offline or unknown one.
     */
    public static int IOTC_WakeUp_WakeDevice(String uid) {
        synchronized (SimDoorbells.LOCK) {
            if (!SimDoorbells.initialized) {
                return SIM_NOT_INITIALISED;
            }
            SimDoorbells.Bell bell = SimDoorbells.bells.get(uid);
            if (bell == null || SimDoorbells.OFFLINE.equals(bell.state)) {
                return SIM_DOORBELL_OFFLINE;
            }
            if (SimDoorbells.ASLEEP.equals(bell.state)) {
                bell.state = SimDoorbells.ONLINE;
                bell.sleepsWhenIdle = true;
            }
            return 0;
        }
    }

    /** Closes the session and its channels; an unknown id is ignored. */
    public static void IOTC_Session_Close(int sid) {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.Session session = SimDoorbells.session(sid);
            if (session != null) {
                SimDoorbells.closeSession(session);
            }
        }
    }

    /** Stops connects in progress; connects here finish at once, so there is none to stop. */
    public static void IOTC_Connect_Stop() {
    }

    /** Fills info from the session; 0, SIM_NO_SUCH_SESSION or SIM_REMOTE_TIMED_OUT. */
    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.Session session = SimDoorbells.session(sid);
            if (session == null) {
                return SIM_NO_SUCH_SESSION;
            }
            if (session.lostCode != 0) {
                return SIM_REMOTE_TIMED_OUT;
            }
            // Mode is always LAN and CorD always 0 here, whatever the session, while the SDK
            // reports the connection mode it actually used (P2P, relay or LAN).
            info.Mode = St_SInfo.MODE_LAN;
            info.CorD = 0;
            info.UID = session.bell.uid.getBytes(StandardCharsets.US_ASCII);
            info.RemoteIP = LAN_IP.getBytes(StandardCharsets.US_ASCII);
            info.RemotePort = session.bell.lanPort;
            info.TX_Packetcount = session.txPackets;
            info.RX_Packetcount = session.rxPackets;
            info.IOTCVersion = SimDoorbells.VERSION;
            return 0;
        }
    }

    /**
     * The lowest IOTC channel number (1 up) not in use on the session, now reserved until
     * avServExit; or SIM_NO_SUCH_SESSION, SIM_REMOTE_TIMED_OUT, SIM_NO_FREE_CHANNEL.
     */
    public static int IOTC_Session_Get_Free_Channel(int sid) {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.Session session = SimDoorbells.session(sid);
            if (session == null) {
                return SIM_NO_SUCH_SESSION;
            }
            if (session.lostCode != 0) {
                return SIM_REMOTE_TIMED_OUT;
            }
            for (int ch = 1; ch <= SimDoorbells.MAX_CHANNEL; ch++) {
                if (session.usedChannels.add(ch)) {
                    return ch;
                }
            }
            return SIM_NO_FREE_CHANNEL;
        }
    }

    /**
     * The online doorbells, each with its uid, 127.0.0.1 and its LAN port; count[0] gets their
     * number. With none online it waits timeoutMs, as a search nobody answers does, and returns an
     * empty array. Not initialised: null, count[0] = SIM_NOT_INITIALISED.
     */
    public static st_LanSearchInfo[] IOTC_Lan_Search(int[] count, int timeoutMs) {
        List<SimDoorbells.Bell> found;
        synchronized (SimDoorbells.LOCK) {
            if (!SimDoorbells.initialized) {
                count[0] = SIM_NOT_INITIALISED;
                return null;
            }
            found = SimDoorbells.onlineBells();
        }
        if (found.isEmpty()) {
            try {
                Thread.sleep(Math.max(0, timeoutMs));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        st_LanSearchInfo[] result = new st_LanSearchInfo[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new st_LanSearchInfo();
            result[i].UID = found.get(i).uid.getBytes(StandardCharsets.US_ASCII);
            result[i].IP = LAN_IP.getBytes(StandardCharsets.US_ASCII);
            result[i].port = found.get(i).lanPort;
        }
        count[0] = result.length;
        return result;
    }

    /** Starts a device search that runs for timeoutMs; 0 or SIM_NOT_INITIALISED. */
    public static int IOTC_Search_Device_Start(int timeoutMs, int intervalMs) {
        // intervalMs is ignored, while the SDK sends its search packets at that interval.
        synchronized (SimDoorbells.LOCK) {
            if (!SimDoorbells.initialized) {
                return SIM_NOT_INITIALISED;
            }
            SimDoorbells.searchEndsAt = System.currentTimeMillis() + timeoutMs;
            SimDoorbells.searchReported.clear();
            return 0;
        }
    }

    /**
     * While a device search runs: the online doorbells (getAll 1) or those not reported yet by
     * this search (getAll 0), like IOTC_Lan_Search's entries; count[0] gets their number. No
     * search running: an empty array. Not initialised: null, count[0] = SIM_NOT_INITIALISED.
     */
    public static st_SearchDeviceInfo[] IOTC_Search_Device_Result(int[] count, int getAll) {
        synchronized (SimDoorbells.LOCK) {
            if (!SimDoorbells.initialized) {
                count[0] = SIM_NOT_INITIALISED;
                return null;
            }
            List<st_SearchDeviceInfo> list = new ArrayList<>();
            if (System.currentTimeMillis() < SimDoorbells.searchEndsAt) {
                for (SimDoorbells.Bell bell : SimDoorbells.onlineBells()) {
                    if (SimDoorbells.searchReported.add(bell.uid) || getAll != 0) {
                        st_SearchDeviceInfo info = new st_SearchDeviceInfo();
                        info.UID = bell.uid.getBytes(StandardCharsets.US_ASCII);
                        info.IP = LAN_IP.getBytes(StandardCharsets.US_ASCII);
                        info.port = bell.lanPort;
                        list.add(info);
                    }
                }
            }
            count[0] = list.size();
            return list.toArray(new st_SearchDeviceInfo[0]);
        }
    }

    /** 0 online, SIM_DOORBELL_ASLEEP, or SIM_DOORBELL_OFFLINE (also for null). */
    private static int stateCode(SimDoorbells.Bell bell) {
        if (bell == null || SimDoorbells.OFFLINE.equals(bell.state)) {
            return SIM_DOORBELL_OFFLINE;
        }
        if (SimDoorbells.ASLEEP.equals(bell.state)) {
            return SIM_DOORBELL_ASLEEP;
        }
        return 0;
    }
}
