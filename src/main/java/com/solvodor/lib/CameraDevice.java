/*
 * Defines the model a client uses for one camera. It holds per-device settings in volatile fields,
 * declares abstract operations that a transport implements, and adds three value types for bell
 * info, motion-sensor settings and Wi-Fi access points. In IotcCameraDevice each query method
 * reads a value from the device and stores it in the matching field. The plain getters therefore
 * return the last cached value, or the initial default if nothing has been read yet. Push methods
 * only send a value, so the cache changes only through a later query or the setter.
 */
package com.solvodor.lib;

import com.solvodor.lib.media.AudioCallback;
import com.solvodor.lib.media.VideoCallback;
import com.solvodor.lib.util.ByteUtils;

import java.util.List;

public abstract  class CameraDevice
{
    /**
     * Set by start() from whether the client channel opened, and by checkOnline() from the check
     * callback result. release() leaves it unchanged.
     */
    protected volatile boolean online;
    protected volatile int notificationCount;
    /**
     * Not volatile and never reassigned after the constructor. connect() and checkOnline() use it
     * as the device key.
     */
    protected String uid;
    /**
     * startClient() passes username and password to avClientStart. hasValidCredentials() requires
     * a non-empty uid and username but does not look at the password.
     */
    protected volatile String username = "admin";
    protected volatile String password = "888888";
    protected volatile String name;
    /**
     * -1 means no open session. connect() overwrites this with each attempt's result, so a failed
     * connect leaves the last error code here until start() resets it to -1.
     */
    protected volatile int sessionId = -1;
    /**
     * -1 means no AV client. startClient() stores error codes here too, and the IO-control helpers
     * send nothing unless both sessionId and channelId are non-negative.
     */
    protected volatile int channelId = -1;
    /**
     * -1 means never read. Each query method overwrites it with the value read or with an error
     * code.
     */
    protected volatile int flipState = -1;
    protected volatile int nightVision = -1;
    /**
     * Starts at 0 rather than -1 like its neighbours, so before any query the getter returns 0.
     */
    protected volatile int resolution = 0;
    protected volatile int speakerVolume = -1;
    /**
     * Null until queryBellInfo succeeds. A failed query returns null but keeps the previous object
     * here, and pirMotion below behaves the same way.
     */
    protected volatile BellInfo bellInfo;
    protected volatile PirMotion pirMotion;
    /**
     * Handle from avServStart that sendAudioData writes to. It is -1 when no talk is running, and
     * stopTalk() sets it back to -1.
     */
    protected volatile int talkSession = -1;
    /**
     * Channel reserved by startTalk() for the talk server. stopTalk() passes it to avServExit, and
     * stopClient() resets it to -1.
     */
    protected volatile int freeChannel = -1;
    /**
     * Replaced by a new list on each successful listWifi(); a failed listing leaves the old list
     * in place.
     */
    protected List<WifiApInfo> apInfoList;

    public boolean isOnline()
    {
        return online;
    }

    public void setOnline(boolean online)
    {
        this.online = online;
    }

    public String getUid()
    {
        return uid;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public int getFlipState()
    {
        return flipState;
    }

    public void setFlipState(int flipState)
    {
        this.flipState = flipState;
    }

    public int getNightVision()
    {
        return nightVision;
    }

    public void setNightVision(int nightVision)
    {
        this.nightVision = nightVision;
    }

    public int getResolution()
    {
        return resolution;
    }

    public void setResolution(int resolution)
    {
        this.resolution = resolution;
    }

    public int getSpeakerVolume()
    {
        return speakerVolume;
    }

    public void setSpeakerVolume(int speakerVolume)
    {
        this.speakerVolume = speakerVolume;
    }

    public BellInfo getBellInfo()
    {
        return bellInfo;
    }

    public void setBellInfo(BellInfo bellInfo)
    {
        this.bellInfo = bellInfo;
    }

    public PirMotion getPirMotion()
    {
        return pirMotion;
    }

    public void setPirMotion(PirMotion pirMotion)
    {
        this.pirMotion = pirMotion;
    }

    public int getNotificationCount()
    {
        return notificationCount;
    }

    public void setNotificationCount(int notificationCount)
    {
        this.notificationCount = notificationCount;
    }

    /**
     * Package-private, so only classes in com.solvodor.lib can create or extend a device.
     */
    CameraDevice(String uid)
    {
        this.uid = uid;
    }

    public abstract int checkOnline();

    /**
     * start() calls this and then opens the AV client, so callers normally use start() rather than
     * calling this directly.
     */
    public abstract int connect();

    public abstract int start();

    public abstract int release();

    public abstract int queryFlipState();

    public abstract int pushFlipState(int flipState);

    public abstract int queryNightVision();

    public abstract int pushNightVision(int nightVision);

    public abstract int queryResolution();
    public abstract int pushResolution(int resolution);
    public abstract int querySpeakerVolume();

    public abstract int pushSpeakerVolume(int volumeStrength );

    public abstract BellInfo queryBellInfo();

    public abstract PirMotion queryPirMotion();

    public abstract int pushPirMotion(PirMotion pirMotion);

    public abstract int listWifi();

    /**
     * Frames reach the callback from a receiver the implementation starts. A negative return means
     * no stream was started.
     */
    public abstract int startVideo(VideoCallback videoCallback);

    public abstract int startAudio(AudioCallback audioCallback);

    public abstract int stopVideo();

    public abstract int stopAudio();

    public abstract int startTalk();

    public abstract int stopTalk();

    /**
     * Only sends while a talk session from startTalk() is open; otherwise the IOTC implementation
     * returns -1 without sending.
     */
    public abstract int sendAudioData(byte[] audioData, int size, byte[] frameInfo, int frameInfoSize);

    public abstract int setUserCredentials(String username, String password);

    public abstract int setWifiCredentials(String ssid, String password);

    /**
     * queryBellInfo() builds this from a 160-byte reply. Its fields are package-private and have
     * getters only, so callers outside the package cannot change them.
     */
    public static  class BellInfo
    {
        String mcuVersion;
        String hardVersion;
        int batteryCapacity;

        public BellInfo(String mcuVersion, String hardVersion, int batteryCapacity)
        {
            this.hardVersion = hardVersion;
            this.mcuVersion = mcuVersion;
            this.batteryCapacity = batteryCapacity;
        }

        public String getMcuVersion()
        {
            return mcuVersion;
        }

        public String getHardVersion()
        {
            return hardVersion;
        }

        public int getBatteryCapacity()
        {
            return batteryCapacity;
        }

        @Override
        public String toString()
        {
            return "BellInfo{" +
                    "mcuV='" + mcuVersion + '\'' +
                    ", hardV='" + hardVersion + '\'' +
                    ", batcap=" + batteryCapacity +
                    '}';
        }
    }

    /**
     * The only constructor assigns strength, so the initializer value is always replaced.
     */
    public static  class   PirMotion
    {
        int status;
        int strength = 100;

        public PirMotion(int pirStatus, int pirStrength)
        {
            this.status = pirStatus;
            this.strength = pirStrength;
        }

        /**
         * Packs status into bytes 0-3 and strength into bytes 4-7 with ByteUtils.intToBytes. For
         * example, status 1 and strength 80 give two 4-byte ints in an 8-byte buffer.
         * queryPirMotion reads the same offsets back with bytesToInt, so both sides must keep the
         * same layout and byte order.
         */
        public byte[] toBytes()
        {
            byte[] motionBuf = new byte[8];
            System.arraycopy(ByteUtils.intToBytes(status),0,motionBuf,0,4);
            System.arraycopy(ByteUtils.intToBytes(strength),0,motionBuf,4,4);
            return motionBuf;
        }

        public int getPirStatus()
        {
            return status;
        }

        public void setPirStatus(int pirStatus)
        {
            this.status = pirStatus;
        }

        public int getPirStrength()
        {
            return strength;
        }

        @Override
        public String toString()
        {
            return "PirMotion{" +
                    "pirStatus=" + status +
                    ", pirStrength=" + strength +
                    '}';
        }
    }

    /**
     * listWifi() fills one of these from each 36-byte reply entry. The name getters map the
     * numeric codes to labels and return unknown for any code outside their cases.
     */
    public static  class   WifiApInfo
    {
        private String ssid;        // 无线网络的SSID
        int mode;        // 无线网络模式，0表示NULL，1表示MANAGED，2表示ADHOC
        int encType;        // 无线网络的加密模式，取值见 getEncTypeName()
        int signal;        // 无线信号强度
        int status;        // 表示当前无线网络的状态，0表示DISCONNECTED，1表示CONNECTED_WITH_DEFAULT_GATEWAY，2表示PASSWORD_PROBLEM，3表示EXCEPTION_AWEAK_CONNECT_SIGNAL，4表示 AP_SELECTED。

        public void setSsid(String ssid)
        {
            this.ssid = ssid;
        }

        public void setMode(int mode)
        {
            this.mode = mode;
        }

        public void setEncType(int encType)
        {
            this.encType = encType;
        }

        public void setSignal(int signal)
        {
            this.signal = signal;
        }

        public void setStatus(int status)
        {
            this.status = status;
        }

        /**
         * Negative values, which listWifi produces for bytes above 127, fall through to unknown.
         */
        public String getModeName()
        {
            String s = "unknown";
            switch (mode)
            {
                case 0:
                    s = "AVIOTC_WIFIAPMODE_NULL";
                    break;
                case 1:
                    s = "AVIOTC_WIFIAPMODE_MANAGED";
                    break;
                case 2:
                    s = "AVIOTC_WIFIAPMODE_ADHOC";
                    break;
            }
            return s;
        }

        public String getEncTypeName()
        {
            String s = "unknown";
            switch (encType)
            {
                case 0:
                    s = "AVIOTC_WIFIAPENC_INVALID";
                    break;
                case 1:
                    s = "AVIOTC_WIFIAPENC_NONE";
                    break;

                case 2:
                    s = "AVIOTC_WIFIAPENC_WEP";
                    break;

                case 3:
                    s = "AVIOTC_WIFIAPENC_WPA_TKIP";
                    break;
                case 4:
                    s = "AVIOTC_WIFIAPENC_WPA_AES";
                    break;
                case 5:
                    s = "AVIOTC_WIFIAPENC_WPA2_TKIP";
                    break;

                case 6:
                    s = "AVIOTC_WIFIAPENC_WPA2_AES";
                    break;

                case 7:
                    s = "AVIOTC_WIFIAPENC_WPA_PSK_TKIP";
                    break;
                case 8:
                    s = "AVIOTC_WIFIAPENC_WPA_PSK_AES";
                    break;
                case 9:
                    s = "AVIOTC_WIFIAPENC_WPA2_PSK_TKIP";
                    break;
                case 10:
                    s = "AVIOTC_WIFIAPENC_WPA2_PSK_AES";
                    break;

            }
            return s;
        }

        public String getStatusName()
        {
            String s = "unknown";
            switch (status)
            {
                case 0:
                    s = "invalid ssid or disconnected";
                    break;
                case 1:
                    s = "connected with default gateway";
                    break;
                case 2:
                    s = "unmatched password";
                    break;
                case 3:
                    s = "weak signal and connected";
                    break;
                case 4:
                    s = "selected";
                    break;
            }
            return s;
        }

        /**
         * Prints the labels from the name getters instead of the raw codes, so an unmapped code
         * shows as unknown.
         */
        @Override
        public String toString()
        {
            return "ApInfo{" +
                    "ssid='" + ssid + '\'' +
                    ", mode=" + getModeName() +
                    ", enctype=" + getEncTypeName() +
                    ", signal=" + signal +
                    ", status=" + getStatusName() +
                    '}';
        }
    }

}
