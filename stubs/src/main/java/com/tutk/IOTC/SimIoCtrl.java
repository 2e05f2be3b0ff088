/*
 * Stand-in for the TUTK IOTC P2P SDK (a device), written for this project from its call sites: how
 * a simulated doorbell answers the IO controls the project sends (avSendIOCtrl / avRecvIOCtrl).
 * Layouts are those IotcCameraDevice and CameraDevice write and read; ints are little-endian, as
 * the project's ByteUtils reads and writes them.
 */
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;

/**
 * A set command changes the doorbell's state; a get command queues one reply on the channel, with
 * the type of the command it answers, for avRecvIOCtrl. Commands the doorbell does not know are
 * accepted and ignored.
 */
final class SimIoCtrl {
    static final int START_VIDEO = 511;
    static final int STOP_VIDEO = 767;
    static final int START_AUDIO = 768;
    static final int STOP_AUDIO = 769;
    /** old password in bytes 0-31, new in 32-63, each NUL-padded */
    static final int CHANGE_PASSWORD = 818;
    /** reply: count, then per network 32 bytes SSID, mode, encType, signal, status (one byte each) */
    static final int LIST_WIFI = 832;
    /** SSID in bytes 0-31, password in 32-63, each NUL-padded */
    static final int SET_WIFI = 834;
    /** int: the IOTC channel the app will serve talk audio on */
    static final int SPEAKER_CHANNEL = 848;
    static final int SET_RESOLUTION = 4096;
    static final int GET_RESOLUTION = 4097;
    static final int SET_FLIP = 4100;
    static final int GET_FLIP = 4101;
    static final int SET_NIGHT_VISION = 4102;
    static final int GET_NIGHT_VISION = 4103;
    static final int SET_SPEAKER_VOLUME = 4352;
    static final int GET_SPEAKER_VOLUME = 4353;
    /** reply: MCU version in bytes 0-63, hardware version in 64-127 (NUL-terminated), battery int at 128 */
    static final int GET_BELL_INFO = 4608;
    /** reply: PIR status int at 0, strength int at 4 */
    static final int GET_PIR = 5120;
    /** request: PIR status int at 0, strength int at 4 */
    static final int SET_PIR = 5121;

    static final int BELL_INFO_SIZE = 160;
    static final int PIR_REPLY_SIZE = 20;
    static final int WIFI_ENTRY_SIZE = 36;
    static final int STRING_FIELD = 32;
    /** 1 in a Wi-Fi entry's status: the doorbell is set to join that network */
    static final int WIFI_STATUS_CONNECTED = 1;
    static final int WIFI_STATUS_NOT_CONNECTED = 0;

    private SimIoCtrl() {
    }

    /**
     * Handles one IO control from the app on a client channel; the caller holds SimDoorbells.LOCK.
     * Returns 0, SIM_WRONG_LENGTH when data is shorter than the command's layout, or
     * SIM_WRONG_PASSWORD when a password change gives the wrong old password.
     */
    static int handle(SimDoorbells.Channel channel, int type, byte[] data, int size) {
        SimDoorbells.Bell bell = channel.session.bell;
        int length = Math.min(size, data == null ? 0 : data.length);
        switch (type) {
            case SET_RESOLUTION:
            case SET_FLIP:
            case SET_NIGHT_VISION:
            case SET_SPEAKER_VOLUME:
            case SPEAKER_CHANNEL:
                if (length < 4) {
                    return AVAPIs.SIM_WRONG_LENGTH;
                }
                int value = SimDoorbells.getInt(data, 0);
                if (type == SET_RESOLUTION) {
                    bell.resolution = value;
                } else if (type == SET_FLIP) {
                    bell.flip = value;
                } else if (type == SET_NIGHT_VISION) {
                    bell.nightVision = value;
                } else if (type == SET_SPEAKER_VOLUME) {
                    bell.speakerVolume = value;
                } else {
                    channel.session.speakerChannel = value;
                }
                return 0;
            case GET_RESOLUTION:
                return replyInt(channel, type, bell.resolution);
            case GET_FLIP:
                return replyInt(channel, type, bell.flip);
            case GET_NIGHT_VISION:
                return replyInt(channel, type, bell.nightVision);
            case GET_SPEAKER_VOLUME:
                return replyInt(channel, type, bell.speakerVolume);
            case GET_BELL_INFO: {
                byte[] reply = new byte[BELL_INFO_SIZE];
                putField(reply, 0, 63, bell.mcuVersion);
                putField(reply, 64, 63, bell.hardwareVersion);
                SimDoorbells.putInt(reply, 128, bell.battery);
                return reply(channel, type, reply);
            }
            case GET_PIR: {
                byte[] reply = new byte[PIR_REPLY_SIZE];
                SimDoorbells.putInt(reply, 0, bell.pirStatus);
                SimDoorbells.putInt(reply, 4, bell.pirStrength);
                return reply(channel, type, reply);
            }
            case SET_PIR:
                if (length < 8) {
                    return AVAPIs.SIM_WRONG_LENGTH;
                }
                bell.pirStatus = SimDoorbells.getInt(data, 0);
                bell.pirStrength = SimDoorbells.getInt(data, 4);
                return 0;
            case LIST_WIFI: {
                byte[] reply = new byte[4 + WIFI_ENTRY_SIZE * bell.networks.size()];
                SimDoorbells.putInt(reply, 0, bell.networks.size());
                int off = 4;
                for (SimDoorbells.Network network : bell.networks) {
                    putField(reply, off, STRING_FIELD, network.ssid);
                    reply[off + 32] = (byte) network.mode;
                    reply[off + 33] = (byte) network.encType;
                    reply[off + 34] = (byte) network.signal;
                    reply[off + 35] = (byte) (network.ssid.equals(bell.wifiSsid)
                            ? WIFI_STATUS_CONNECTED : WIFI_STATUS_NOT_CONNECTED);
                    off += WIFI_ENTRY_SIZE;
                }
                return reply(channel, type, reply);
            }
            case SET_WIFI:
                if (length < 2 * STRING_FIELD) {
                    return AVAPIs.SIM_WRONG_LENGTH;
                }
                bell.wifiSsid = SimDoorbells.getString(data, 0, STRING_FIELD);
                bell.wifiPassword = SimDoorbells.getString(data, STRING_FIELD, STRING_FIELD);
                return 0;
            case CHANGE_PASSWORD:
                if (length < 2 * STRING_FIELD) {
                    return AVAPIs.SIM_WRONG_LENGTH;
                }
                if (!SimDoorbells.getString(data, 0, STRING_FIELD).equals(bell.password)) {
                    return AVAPIs.SIM_WRONG_PASSWORD;
                }
                bell.password = SimDoorbells.getString(data, STRING_FIELD, STRING_FIELD);
                return 0;
            case START_VIDEO:
                channel.video.start();
                return 0;
            case STOP_VIDEO:
                channel.video.stop();
                return 0;
            case START_AUDIO:
                channel.audio.start();
                return 0;
            case STOP_AUDIO:
                channel.audio.stop();
                return 0;
            default:
                return 0;
        }
    }

    private static int replyInt(SimDoorbells.Channel channel, int type, int value) {
        byte[] reply = new byte[4];
        SimDoorbells.putInt(reply, 0, value);
        return reply(channel, type, reply);
    }

    private static int reply(SimDoorbells.Channel channel, int type, byte[] reply) {
        channel.replies.add(new Object[]{type, reply});
        return 0;
    }

    /** Copies up to max bytes of s (UTF-8) to buf at off; the rest of the field stays NUL. */
    private static void putField(byte[] buf, int off, int max, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, buf, off, Math.min(b.length, max));
    }
}
