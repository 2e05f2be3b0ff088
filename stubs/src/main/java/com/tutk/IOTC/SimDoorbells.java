/*
 * Stand-in for the TUTK IOTC P2P SDK (a device), written for this project from its call sites: the
 * state all the stand-in's API classes share. The simulated doorbells come from the table
 * sim-doorbells.properties next to this class on the class path; everything else lives in memory
 * for the life of the process, and reset() puts it back as it started.
 */
package com.tutk.IOTC;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The simulated doorbells and the sessions and channels open to them. All fields are guarded by
 * LOCK. The public static methods are for runs and tests.
 */
public final class SimDoorbells {
    public static final String ONLINE = "online";
    public static final String ASLEEP = "asleep";
    public static final String OFFLINE = "offline";

    static final String TABLE = "sim-doorbells.properties";
    /** The only account avClientStart accepts. */
    static final String ACCOUNT = "admin";
    /** Highest IOTC channel number a session has (channel 0 is the client's). */
    static final int MAX_CHANNEL = 31;
    /** What IOTC_Get_Version reports: 1.0.0.0, one byte a part. */
    static final int VERSION = 0x01000000;

    static final Object LOCK = new Object();

    static final Map<String, Bell> bells = new LinkedHashMap<>();
    static final Map<Integer, Session> sessions = new HashMap<>();
    static final Map<Integer, Channel> channels = new HashMap<>();

    static boolean initialized;
    static int nextSessionId;
    static int nextAvIndex;

    // Timeouts, recorded as given.
    static int detectNetworkTimeoutMs;
    static int p2pConnectionTimeoutMs;
    static int sessionAliveTimeoutSec;

    /** Device search (IOTC_Search_Device_Start): end time in ms, 0 when none ran. */
    static long searchEndsAt;
    static final Set<String> searchReported = new HashSet<>();

    static {
        reset();
    }

    private SimDoorbells() {
    }

    /**
     * Reloads the table and forgets every session, channel, search and timeout, as at process
     * start.
     */
    public static void reset() {
        synchronized (LOCK) {
            bells.clear();
            sessions.clear();
            channels.clear();
            initialized = false;
            nextSessionId = 0;
            nextAvIndex = 0;
            detectNetworkTimeoutMs = 0;
            p2pConnectionTimeoutMs = 0;
            sessionAliveTimeoutSec = 0;
            searchEndsAt = 0;
            searchReported.clear();
            loadTable();
        }
    }

    /** online, asleep or offline; null for a uid not in the table. */
    public static String getState(String uid) {
        synchronized (LOCK) {
            Bell bell = bells.get(uid);
            return bell == null ? null : bell.state;
        }
    }

    /**
     * Puts a doorbell online, asleep or offline. A doorbell that leaves online drops its open
     * sessions: their calls then return SIM_SESSION_CLOSED_BY_DOORBELL (asleep) or
     * SIM_DOORBELL_TIMED_OUT (offline).
     */
    public static void setState(String uid, String state) {
        if (!ONLINE.equals(state) && !ASLEEP.equals(state) && !OFFLINE.equals(state)) {
            throw new IllegalArgumentException("state " + state);
        }
        synchronized (LOCK) {
            Bell bell = bells.get(uid);
            if (bell == null) {
                throw new IllegalArgumentException("no simulated doorbell " + uid);
            }
            bell.state = state;
            bell.sleepsWhenIdle = false;
            if (!ONLINE.equals(state)) {
                int lost = ASLEEP.equals(state) ? AVAPIs.SIM_SESSION_CLOSED_BY_DOORBELL : AVAPIs.SIM_DOORBELL_TIMED_OUT;
                for (Session session : sessions.values()) {
                    if (session.bell == bell && session.lostCode == 0) {
                        session.lostCode = lost;
                    }
                }
            }
        }
    }

    /** The doorbell's current admin password. */
    public static String getPassword(String uid) {
        synchronized (LOCK) {
            return bell(uid).password;
        }
    }

    /** The SSID the doorbell was last told to join. */
    public static String getWifiSsid(String uid) {
        synchronized (LOCK) {
            return bell(uid).wifiSsid;
        }
    }

    public static String getWifiPassword(String uid) {
        synchronized (LOCK) {
            return bell(uid).wifiPassword;
        }
    }

    /** The timeouts as last set: detect network (ms), P2P connection (ms), session alive (s). */
    public static int[] getTimeouts() {
        synchronized (LOCK) {
            return new int[]{detectNetworkTimeoutMs, p2pConnectionTimeoutMs, sessionAliveTimeoutSec};
        }
    }

    /** Bytes of talk audio (avSendAudioData) the doorbell has received. */
    public static long getTalkBytes(String uid) {
        synchronized (LOCK) {
            return bell(uid).talkBytes;
        }
    }

    /** Talk audio frames (avSendAudioData calls) the doorbell has received. */
    public static int getTalkFrames(String uid) {
        synchronized (LOCK) {
            return bell(uid).talkFrames;
        }
    }

    private static Bell bell(String uid) {
        Bell bell = bells.get(uid);
        if (bell == null) {
            throw new IllegalArgumentException("no simulated doorbell " + uid);
        }
        return bell;
    }

    // ----- helpers for the API classes; callers hold LOCK

    /** The session, or null when there is none with that id. */
    static Session session(int sid) {
        return sessions.get(sid);
    }

    /** The channel, or null when there is none with that index. */
    static Channel channel(int avIndex) {
        return channels.get(avIndex);
    }

    static int openSessionCount(Bell bell) {
        int n = 0;
        for (Session session : sessions.values()) {
            if (session.bell == bell && session.lostCode == 0) {
                n++;
            }
        }
        return n;
    }

    /** Drops a session and its channels; a woken doorbell goes back to sleep with its last one. */
    static void closeSession(Session session) {
        sessions.remove(session.sid);
        Iterator<Channel> it = channels.values().iterator();
        while (it.hasNext()) {
            if (it.next().session == session) {
                it.remove();
            }
        }
        Bell bell = session.bell;
        if (bell.sleepsWhenIdle && ONLINE.equals(bell.state)) {
            for (Session other : sessions.values()) {
                if (other.bell == bell) {
                    return;
                }
            }
            bell.state = ASLEEP;
            bell.sleepsWhenIdle = false;
        }
    }

    static void closeAllSessions() {
        for (Session session : new ArrayList<>(sessions.values())) {
            closeSession(session);
        }
    }

    /** The online doorbells, in table order. */
    static List<Bell> onlineBells() {
        List<Bell> list = new ArrayList<>();
        for (Bell bell : bells.values()) {
            if (ONLINE.equals(bell.state)) {
                list.add(bell);
            }
        }
        return list;
    }

    static void putInt(byte[] buf, int off, int value) {
        buf[off] = (byte) value;
        buf[off + 1] = (byte) (value >> 8);
        buf[off + 2] = (byte) (value >> 16);
        buf[off + 3] = (byte) (value >> 24);
    }

    static int getInt(byte[] buf, int off) {
        return (buf[off] & 0xff)
                | (buf[off + 1] & 0xff) << 8
                | (buf[off + 2] & 0xff) << 16
                | (buf[off + 3] & 0xff) << 24;
    }

    /** The string in buf[off, off + len) up to its first NUL. */
    static String getString(byte[] buf, int off, int len) {
        int end = off;
        while (end < off + len && buf[end] != 0) {
            end++;
        }
        return new String(buf, off, end - off, StandardCharsets.UTF_8);
    }

    private static void loadTable() {
        Properties table = new Properties();
        try (InputStream in = SimDoorbells.class.getResourceAsStream(TABLE)) {
            if (in == null) {
                throw new IllegalStateException("missing " + TABLE + " on the class path");
            }
            table.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + TABLE, e);
        }
        for (String uid : table.getProperty("bells").split(",")) {
            uid = uid.trim();
            Bell bell = new Bell(uid);
            bell.password = text(table, uid, "password");
            bell.state = text(table, uid, "state");
            bell.mcuVersion = text(table, uid, "mcuVersion");
            bell.hardwareVersion = text(table, uid, "hardwareVersion");
            bell.battery = number(table, uid, "battery");
            bell.pirStatus = number(table, uid, "pirStatus");
            bell.pirStrength = number(table, uid, "pirStrength");
            bell.resolution = number(table, uid, "resolution");
            bell.flip = number(table, uid, "flip");
            bell.nightVision = number(table, uid, "nightVision");
            bell.speakerVolume = number(table, uid, "speakerVolume");
            bell.wifiSsid = text(table, uid, "wifi.ssid");
            bell.wifiPassword = text(table, uid, "wifi.password");
            bell.lanPort = number(table, uid, "lanPort");
            for (int i = 1; table.getProperty(uid + ".wifi.visible." + i) != null; i++) {
                // SSID,mode,encType,signal; read from the right so an SSID may hold commas
                String entry = table.getProperty(uid + ".wifi.visible." + i).trim();
                String[] parts = new String[4];
                for (int p = 3; p > 0; p--) {
                    int comma = entry.lastIndexOf(',');
                    parts[p] = entry.substring(comma + 1).trim();
                    entry = entry.substring(0, comma);
                }
                parts[0] = entry;
                bell.networks.add(new Network(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3])));
            }
            bells.put(uid, bell);
        }
    }

    private static String text(Properties table, String uid, String key) {
        String value = table.getProperty(uid + "." + key);
        if (value == null) {
            throw new IllegalStateException(TABLE + ": no " + uid + "." + key);
        }
        return value.trim();
    }

    private static int number(Properties table, String uid, String key) {
        return Integer.parseInt(text(table, uid, key));
    }

    /** One simulated doorbell. */
    static final class Bell {
        final String uid;
        String password;
        String state;
        /** Woken by IOTC_WakeUp_WakeDevice: goes back to sleep when its last session closes. */
        boolean sleepsWhenIdle;
        String mcuVersion;
        String hardwareVersion;
        int battery;
        int pirStatus;
        int pirStrength;
        int resolution;
        int flip;
        int nightVision;
        int speakerVolume;
        String wifiSsid;
        String wifiPassword;
        final List<Network> networks = new ArrayList<>();
        int lanPort;
        long talkBytes;
        int talkFrames;

        Bell(String uid) {
            this.uid = uid;
        }
    }

    /** A Wi-Fi network a doorbell can see. */
    static final class Network {
        final String ssid;
        final int mode;
        final int encType;
        final int signal;

        Network(String ssid, int mode, int encType, int signal) {
            this.ssid = ssid;
            this.mode = mode;
            this.encType = encType;
            this.signal = signal;
        }
    }

    /** An IOTC session from the app to one doorbell. */
    static final class Session {
        final int sid;
        final Bell bell;
        /** 0 while the doorbell keeps the session; else the code its calls now return. */
        int lostCode;
        /** IOTC channel numbers in use: the clients' and those handed out for talk. */
        final Set<Integer> usedChannels = new HashSet<>();
        /** The channel IO 848 told the doorbell to listen on for talk audio, or -1. */
        int speakerChannel = -1;
        int txPackets;
        int rxPackets;

        Session(int sid, Bell bell) {
            this.sid = sid;
            this.bell = bell;
        }
    }

    /** An AV channel: an AV client (avClientStart) or a talk server (avServStart). */
    static final class Channel {
        final Session session;
        final boolean talkServer;
        /** IO control replies waiting for avRecvIOCtrl: type, then data. */
        final List<Object[]> replies = new ArrayList<>();
        final SimVideo video = new SimVideo();
        final SimAudio audio = new SimAudio();

        Channel(Session session, boolean talkServer) {
            this.session = session;
            this.talkServer = talkServer;
        }
    }
}
