/*
 * Stand-in for the TUTK IOTC P2P SDK (a device), written for this project from its call sites:
 * the AV layer (the AV client channel to a doorbell with its IO controls, video and audio, and the
 * AV server the app opens to send talk audio). It talks to the simulated doorbells of SimDoorbells.
 */
package com.tutk.IOTC;

/**
 * Static calls as the project makes them. Negative results are the codes below and those of
 * IOTCAPIs (the project names them by reflection, ErrorCodeThrowable); the names are this
 * stand-in's own. Receive calls never block: with nothing to hand over they return
 * SIM_NO_DATA_YET.
 */
public class AVAPIs {
    /** The doorbell closed the session (it went to sleep). */
    public static final int SIM_SESSION_CLOSED_BY_DOORBELL = -20015;
    /** The doorbell stopped answering (it went offline). */
    public static final int SIM_DOORBELL_TIMED_OUT = -20016;
    /** Account or password refused, or a password change gave the wrong old password. */
    public static final int SIM_WRONG_PASSWORD = -30003;
    /**
     * No open AV channel has that index (never opened, stopped, or its session closed), or the
     * doorbell is not listening on that IOTC channel.
     */
    public static final int SIM_NO_SUCH_CHANNEL = -30004;
    /** Nothing to receive yet: no IO control reply waiting, stream stopped, or next frame not due. */
    public static final int SIM_NO_DATA_YET = -30005;
    /**
     * A buffer too small for the frame or reply (which is then lost), or data shorter than the
     * command's layout.
     */
    public static final int SIM_WRONG_LENGTH = -30006;

    /** Returns the number of channels asked for; channels here are not limited. */
    public static int avInitialize(int maxChannels) {
        return maxChannels;
    }

    /** Each read is bounded by the caller's own buffer (SIM_WRONG_LENGTH past it), so the size is not kept. */
    public static void avClientSetMaxBufSize(int size) {
    }

    /**
     * Opens an AV client channel on IOTC channel iotcChannel of the session. Returns the new AV
     * index, or SIM_NO_SUCH_SESSION, a dropped session's code, or SIM_WRONG_PASSWORD unless the
     * account is "admin" with the doorbell's current password.
     */
    public static int avClientStart(int sid, String account, String password, int timeoutSec, int[] servType, int iotcChannel) {
        // timeoutSec is ignored and servType is left unwritten, whereas the SDK waits up to
        // timeoutSec for the doorbell to answer and writes the server's service type into
        // servType[0].
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.Session session = SimDoorbells.session(sid);
            if (session == null) {
                return IOTCAPIs.SIM_NO_SUCH_SESSION;
            }
            if (session.lostCode != 0) {
                return session.lostCode;
            }
            if (!SimDoorbells.ACCOUNT.equals(account) || !session.bell.password.equals(password)) {
                return SIM_WRONG_PASSWORD;
            }
            session.usedChannels.add(iotcChannel);
            int avIndex = SimDoorbells.nextAvIndex++;
            SimDoorbells.channels.put(avIndex, new SimDoorbells.Channel(session, false));
            return avIndex;
        }
    }

    /** Closes the AV client channel (its streams stop); an unknown index is ignored. */
    public static void avClientStop(int avIndex) {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.Channel channel = SimDoorbells.channel(avIndex);
            if (channel != null && !channel.talkServer) {
                SimDoorbells.channels.remove(avIndex);
            }
        }
    }

    /** Frees IOTC channel iotcChannel of the session for reuse. */
    public static void avClientExit(int sid, int iotcChannel) {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.Session session = SimDoorbells.session(sid);
            if (session != null) {
                session.usedChannels.remove(iotcChannel);
            }
        }
    }

    /** Drops the video frames due but not fetched; 0 or a channel error. */
    public static int avClientCleanVideoBuf(int avIndex) {
        SimDoorbells.Channel channel;
        synchronized (SimDoorbells.LOCK) {
            channel = SimDoorbells.channel(avIndex);
            int code = check(channel, false);
            if (code < 0) {
                return code;
            }
        }
        channel.video.clean();
        return 0;
    }

    /** Drops the audio frames due but not fetched; 0 or a channel error. */
    public static int avClientCleanAudioBuf(int avIndex) {
        SimDoorbells.Channel channel;
        synchronized (SimDoorbells.LOCK) {
            channel = SimDoorbells.channel(avIndex);
            int code = check(channel, false);
            if (code < 0) {
                return code;
            }
        }
        channel.audio.clean();
        return 0;
    }

    /**
     * Opens the AV server the app sends talk audio through, on the IOTC channel IO 848 told the
     * doorbell. Returns its AV index, or SIM_NO_SUCH_SESSION, a dropped session's code, or
     * SIM_NO_SUCH_CHANNEL when the doorbell was not told that channel.
     */
    public static int avServStart(int sid, String account, String password, int timeoutSec, int servType, int iotcChannel) {
        // account, password, timeoutSec and servType are ignored here, whereas the SDK's
        // avServStart waits up to timeoutSec for the peer to connect and checks it against that
        // account and password.
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.Session session = SimDoorbells.session(sid);
            if (session == null) {
                return IOTCAPIs.SIM_NO_SUCH_SESSION;
            }
            if (session.lostCode != 0) {
                return session.lostCode;
            }
            if (session.speakerChannel != iotcChannel) {
                return SIM_NO_SUCH_CHANNEL;
            }
            int avIndex = SimDoorbells.nextAvIndex++;
            SimDoorbells.channels.put(avIndex, new SimDoorbells.Channel(session, true));
            return avIndex;
        }
    }

    /** Closes a talk server; an unknown index is ignored. */
    public static void avServStop(int avIndex) {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.Channel channel = SimDoorbells.channel(avIndex);
            if (channel != null && channel.talkServer) {
                SimDoorbells.channels.remove(avIndex);
            }
        }
    }

    /** Frees IOTC channel iotcChannel of the session; the doorbell stops listening on it. */
    public static void avServExit(int sid, int iotcChannel) {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.Session session = SimDoorbells.session(sid);
            if (session != null) {
                session.usedChannels.remove(iotcChannel);
                if (session.speakerChannel == iotcChannel) {
                    session.speakerChannel = -1;
                }
            }
        }
    }

    /**
     * Talk audio to the doorbell through a talk server: it counts the frames and the size bytes it
     * receives. 0 or a channel error.
     */
    public static int avSendAudioData(int avIndex, byte[] data, int size, byte[] frameInfo, int frameInfoSize) {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.Channel channel = SimDoorbells.channel(avIndex);
            int code = check(channel, true);
            if (code < 0) {
                return code;
            }
            if (size < 0 || size > data.length) {
                return SIM_WRONG_LENGTH;
            }
            // The audio is only counted, never played or kept, and frameInfo is ignored, whereas
            // the SDK sends both to the device.
            channel.session.bell.talkBytes += size;
            channel.session.bell.talkFrames++;
            channel.session.txPackets++;
            return 0;
        }
    }

    /**
     * An IO control to the doorbell (the first size bytes of data); see SimIoCtrl for the
     * commands. 0 or a negative code.
     */
    public static int avSendIOCtrl(int avIndex, int type, byte[] data, int size) {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.Channel channel = SimDoorbells.channel(avIndex);
            int code = check(channel, false);
            if (code < 0) {
                return code;
            }
            code = SimIoCtrl.handle(channel, type, data, size);
            if (code >= 0) {
                channel.session.txPackets++;
            }
            return code;
        }
    }

    /**
     * The oldest reply waiting on the channel into buf, its IO type (the type of the command it
     * answers) into type[0]. Returns its length, SIM_NO_DATA_YET when none waits (replies are
     * queued when the command is sent, so there is nothing to wait timeoutMs for), or
     * SIM_WRONG_LENGTH when it is longer than maxSize.
     */
    public static int avRecvIOCtrl(int avIndex, int[] type, byte[] buf, int maxSize, int timeoutMs) {
        synchronized (SimDoorbells.LOCK) {
            SimDoorbells.Channel channel = SimDoorbells.channel(avIndex);
            int code = check(channel, false);
            if (code < 0) {
                return code;
            }
            if (channel.replies.isEmpty()) {
                return SIM_NO_DATA_YET;
            }
            Object[] reply = channel.replies.remove(0);
            byte[] data = (byte[]) reply[1];
            if (data.length > maxSize || data.length > buf.length) {
                return SIM_WRONG_LENGTH;
            }
            System.arraycopy(data, 0, buf, 0, data.length);
            type[0] = (Integer) reply[0];
            channel.session.rxPackets++;
            return data.length;
        }
    }

    /**
     * After IO 511 and until IO 767: the next H.264 access unit (Annex B; key frames carry SPS
     * and PPS), about 10 a second, into buf. frameSize[0] and expectedFrameSize[0] get its size,
     * frameInfoSize[0] 16 and frameNo[0] its number; frameInfo gets the 16-byte frame info laid out
     * in SimVideo.next. Returns the size, SIM_NO_DATA_YET, SIM_WRONG_LENGTH or a channel error.
     */
    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufMaxSize, int[] frameSize, int[] expectedFrameSize,
                                       byte[] frameInfo, int frameInfoMaxSize, int[] frameInfoSize, int[] frameNo) {
        SimDoorbells.Channel channel;
        int resolution;
        boolean flip;
        boolean night;
        int online;
        synchronized (SimDoorbells.LOCK) {
            channel = SimDoorbells.channel(avIndex);
            int code = check(channel, false);
            if (code < 0) {
                return code;
            }
            SimDoorbells.Bell bell = channel.session.bell;
            resolution = bell.resolution;
            flip = bell.flip == 1;
            night = bell.nightVision == 1;
            online = SimDoorbells.openSessionCount(bell);
        }
        int size = channel.video.next(resolution, flip, night, online, buf, bufMaxSize, frameSize, expectedFrameSize,
                frameInfo, frameInfoMaxSize, frameInfoSize, frameNo);
        if (size > 0) {
            synchronized (SimDoorbells.LOCK) {
                channel.session.rxPackets++;
            }
        }
        return size;
    }

    /**
     * After IO 768 and until IO 769: the next 50 ms of 16-bit mono 8 kHz PCM (800 bytes,
     * little-endian samples) into buf, its 16-byte frame info (laid out in SimAudio.next) into
     * frameInfo, its number into frameNo[0]. Returns 800, SIM_NO_DATA_YET, SIM_WRONG_LENGTH or a
     * channel error.
     */
    public static int avRecvAudioData(int avIndex, byte[] buf, int bufMaxSize, byte[] frameInfo, int frameInfoMaxSize, int[] frameNo) {
        SimDoorbells.Channel channel;
        int online;
        synchronized (SimDoorbells.LOCK) {
            channel = SimDoorbells.channel(avIndex);
            int code = check(channel, false);
            if (code < 0) {
                return code;
            }
            online = SimDoorbells.openSessionCount(channel.session.bell);
        }
        int size = channel.audio.next(online, buf, bufMaxSize, frameInfo, frameInfoMaxSize, frameNo);
        if (size > 0) {
            synchronized (SimDoorbells.LOCK) {
                channel.session.rxPackets++;
            }
        }
        return size;
    }

    /**
     * 0 when channel is open and of the kind asked for (talk server or client), else
     * SIM_NO_SUCH_CHANNEL, or the code of a session the doorbell dropped.
     */
    private static int check(SimDoorbells.Channel channel, boolean talkServer) {
        if (channel == null || channel.talkServer != talkServer) {
            return SIM_NO_SUCH_CHANNEL;
        }
        if (channel.session.lostCode != 0) {
            return channel.session.lostCode;
        }
        return 0;
    }
}
