/*
 * Implements the camera device over the TUTK IOTC and AV APIs. start() first opens an IOTC session
 * with connect() and then an AV client channel with startClient(). Settings and commands go
 * through the IO-control helpers at the end, which need both ids to be non-negative; the retry and
 * query helpers reconnect once on failure and try again. Most public operations are synchronized
 * on the instance, so a reconnect inside a helper runs under the caller's monitor. Video and audio
 * run in receivers bound to the channel id, and talk uses a separate AV server on a free channel.
 */
package com.solvodor.lib;

import com.solvodor.lib.error.ErrorCodeThrowable;
import com.solvodor.lib.media.AudioCallback;
import com.solvodor.lib.media.AudioReceiver;
import com.solvodor.lib.media.VideoCallback;
import com.solvodor.lib.media.VideoReceiver;
import com.solvodor.lib.reflect.ConstantNames;
import com.solvodor.lib.util.ByteUtils;
import com.solvodor.lib.util.Checks;
import com.solvodor.lib.util.Logger;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

class IotcCameraDevice extends CameraDevice
{
    private static final Object lock = new Object();
    /**
     * startVideo() replaces this and stops the previous receiver first. release() stops it but
     * keeps the reference.
     */
    private VideoReceiver videoReceiver;
    private AudioReceiver audioReceiver;
    /**
     * release() sets this and each connect() clears it at entry. connect() checks it before every
     * attempt and wake-up call, so a release from another thread ends those loops early.
     */
    private AtomicBoolean aborted = new AtomicBoolean(false);

    public IotcCameraDevice(String uid)
    {
        super(uid);
    }

    /**
     * Returns the channel id (zero or more) on success, or the negative code of the step that
     * failed. After a connect failure sessionId is reset to -1, because connect() leaves the error
     * code in it. After a client failure the session is closed, so no session stays open without a
     * channel.
     */
    @Override
    public synchronized int start()
    {
        Logger.info("init " + uid);
        Logger.debug("try connect");
        // This local shadows the field, which connect() also writes.
        int sessionId = this.connect();
        if (sessionId < 0)
        {
            Logger.debug("connect failed return " + new ErrorCodeThrowable(sessionId));
            this.online = false;
            this.sessionId = -1;
            return sessionId;
        }

        Logger.debug("try start client");
        int channelId = this.startClient();
        if (channelId >= 0)
        {
            this.online = true;
        }
        else
        {
            Logger.debug("start client failed return " + new ErrorCodeThrowable(channelId));
            this.online = false;
            this.closeSession();
        }
        return channelId;
    }

    /**
     * Not synchronized, so it can set aborted while connect() holds the monitor; stopTalk() then
     * waits for start() to return, so the client it opens is stopped too. Talk goes first because
     * avServExit needs freeChannel, and the client before the session because avClientExit still
     * needs the session id.
     */
    @Override
    public int release()
    {
        Logger.error("release " + uid);
        aborted.set(true);
        this.stopTalk();
        if (videoReceiver != null)
        {
            videoReceiver.stop();
        }
        if (audioReceiver != null)
        {
            audioReceiver.stop();
        }
        this.stopClient();
        this.closeSession();
        return 0;
    }


    /**
     * Blocks until IOTC_Check_Device_On_Line reports through the callback, then sets online from
     * the reported result. A result of -64, which connect() handles as a sleeping device, still
     * counts as online. Returns the callback's result, or the check call's direct return if the
     * wait is interrupted.
     */
    @Override
    public synchronized int checkOnline()
    {
        final Object waiter = new Object();
        // One-element arrays let the anonymous callback store values that this method reads after
        // waking. Both are read and written only while holding the waiter lock.
        final boolean[] replied = {false};
        final int[] resultCode = {0};
        IOTCCallback iotcCallback = new IOTCCallback()
        {
            @Override
            public void onLineResultCB(int result, byte[] bytes)
            {
                super.onLineResultCB(result, bytes);
                Logger.debug("IOTC_Check_Device_On_Line cb " + new ErrorCodeThrowable(result).getMessage() + " " + Arrays.toString(bytes));
                synchronized (waiter)
                {
                    replied[0] = true;
                    resultCode[0] = result;
                    waiter.notifyAll();
                }
            }
        };

        Logger.debug("check online start " + uid);
        byte[] lpOnlineCount = new byte[8];
        int res = IOTCAPIs.IOTC_Check_Device_On_Line(uid, 2000, lpOnlineCount, iotcCallback);
        synchronized (waiter)
        {
            try
            {
                // The replied flag covers a callback that runs before this block takes the lock;
                // in that case there is nothing to wait for.
                if (!replied[0])
                {
                    // This wait has no timeout and holds the instance monitor, so other
                    // synchronized calls on this device block until the callback arrives.
                    waiter.wait();
                }

                boolean online = false;
                if (resultCode[0] >= 0 || resultCode[0] == -64)
                {
                    online = true;
                }

                Logger.debug("IOTC_Check_Device_On_Line device is online " + online);
                this.setOnline(online);
                res = resultCode[0];

            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        return res;
    }


    /**
     * Makes up to 10 IOTC_Connect_ByUID attempts and stops on success, on -90 (logged as offline)
     * or when aborted is set. A -64 result (logged as sleeping) starts a burst of wake-up calls
     * before the next attempt, and -12 re-initializes the library. Returns -99999 when uid or
     * username is empty; otherwise returns the last attempt's result, which is also left in
     * sessionId.
     */
    @Override
    public synchronized int connect()
    {
        try
        {
            if (!hasValidCredentials())
            {
                Logger.error("parameters illegal");
                return -99999;
            }
            int retry = 10;
            aborted.set(false);
            while (retry > 0 && !aborted.get())
            {
                Logger.info("try IOTC_Connect_ByUID " + uid);
                this.sessionId = IOTCAPIs.IOTC_Connect_ByUID(uid);
                Logger.info("IOTC_Connect_ByUID " + new ErrorCodeThrowable(sessionId).getMessage());
                if (sessionId >= 0)
                {
                    break;
                }

                if (sessionId == -64)
                {
                    // nbTry runs from 50 down to 0 inclusive, so this makes up to 51 wake calls
                    // about 10 ms apart whatever each call returns, then goes on to the next
                    // connect attempt.
                    int nbTry = 50;
                    while (nbTry >= 0 && !aborted.get())
                    {


                        Logger.info("device is sleep ,  try wake up");
                        int ret = IOTCAPIs.IOTC_WakeUp_WakeDevice(uid);
                        Logger.info("wake up device " + new ErrorCodeThrowable(ret).getMessage());
                        --nbTry;
                        sleepMillis(10);
                    }
                }
                if (sessionId == -12)
                {
                    Logger.debug("api not initialized ,init ");
                    // The attempt that hit -12 still counts against retry.
                    IotcManager.initIotc();
                }

                if (sessionId == -90)
                {
                    Logger.debug("device is offline , just exit loop");
                    return sessionId;
                }

                --retry;

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sessionId;

    }

    /**
     * Acts only when a session is open, then marks it closed, so repeated calls do nothing more.
     * Always returns 0.
     */
    public synchronized int closeSession()
    {
        try
        {
            if (this.sessionId >= 0)
            {
                IOTCAPIs.IOTC_Session_Close(this.sessionId);
                IOTCAPIs.IOTC_Connect_Stop();
                this.sessionId = -1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Needs a session from connect(). avInitialize runs on every call before avClientStart. The
     * channel id or error code is stored in channelId and returned; if an exception is thrown, the
     * previous channelId is returned.
     */
    public synchronized int startClient()
    {
        try
        {
            if (!hasValidCredentials())
            {
                return -99999;
            }
            AVAPIs.avInitialize(10000);
            this.channelId = AVAPIs.avClientStart(this.sessionId, username, password, 100, null, 0);
            Logger.debug("avClientStart return channel " + new ErrorCodeThrowable(channelId).getMessage() + " acc:" + username);
            if (this.channelId >= 0)
            {
                this.printSessionInfo();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return this.channelId;
    }

    public int stopClient()
    {
        try
        {
            Logger.debug("stop client chanel=" + this.channelId);
            if (this.channelId >= 0)
            {
                AVAPIs.avClientStop(this.channelId);
                Logger.debug("avClientStop");
                AVAPIs.avClientExit(this.sessionId, this.channelId);
                Logger.debug("avClientExit");
            }
            // Both ids are reset even when no client was running, so later IO-control calls return
            // -1 without sending until start() runs again.
            this.channelId = -1;
            this.freeChannel = -1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Logs whatever St_SInfo holds; the return code of IOTC_Session_Check is not checked.
     */
    private void printSessionInfo()
    {
        St_SInfo sinfo = new St_SInfo();
        IOTCAPIs.IOTC_Session_Check(this.sessionId, sinfo);
        Logger.debug(sinfo.toString());
    }


    @Override
    public synchronized int queryFlipState()
    {
        // Error codes land in the cached field too, so flipState stays negative until a read
        // succeeds.
        this.flipState = queryIoCtrlValue(4101);

        return this.flipState;
    }


    /**
     * Only sends the value; flipState keeps its old cached value until queryFlipState() runs. The
     * other push methods behave the same way.
     */
    @Override
    public synchronized int pushFlipState(int flipState)
    {
        return this.setIoCtrlRetry(4100, flipState);
    }


    @Override
    public synchronized int queryNightVision()
    {
        this.nightVision = queryIoCtrlValue(4103);

        return this.nightVision;
    }


    @Override
    public synchronized int pushNightVision(int nightVision)
    {
        return this.setIoCtrlRetry(4102, nightVision);
    }


    @Override
    public synchronized int queryResolution()
    {
        this.resolution = queryIoCtrlValue(4097);
        return this.resolution;
    }


    @Override
    public synchronized int pushResolution(int resolution)
    {
        return this.setIoCtrlRetry(4096, resolution);
    }


    @Override
    public synchronized int querySpeakerVolume()
    {
        this.speakerVolume = queryIoCtrlValue(4353);
        return this.speakerVolume;
    }

    /**
     * Clamps the value to 0..100 before sending, so 150 is sent as 100 and -5 as 0.
     */
    @Override
    public synchronized int pushSpeakerVolume(int volumeStrength)
    {
        if (volumeStrength < 0)
        {
            volumeStrength = 0;
        }
        else if (volumeStrength > 100)
        {
            volumeStrength = 100;
        }
        return this.setIoCtrlRetry( 4352, volumeStrength);
    }


    /**
     * Reads this reply layout: bytes 0-63 hold a NUL-terminated MCU version, bytes 64-127 the
     * hardware version, and bytes 128-131 the battery capacity as an int. Strings use the platform
     * default charset.
     */
    @Override
    public synchronized CameraDevice.BellInfo queryBellInfo()
    {
        byte[] buffer = getIoCtrlRetry(4608, 160);
        if (buffer != null)
        {
            // length up to and including the terminator within the first 64 bytes
            int mcuVersionLen = 0;
            for (int i = 0; i < 64; ++i)
            {
                mcuVersionLen = i + 1;
                if (buffer[i] == '\0')
                {
                    break;
                }
            }
            // The -1 drops the terminator: with a NUL at index 5, mcuVersionLen is 6 and bytes 0-4
            // are kept. With no NUL in the 64 bytes, the length is 64 and the last byte is dropped
            // as well.
            String mcuVersion = new String(buffer, 0, mcuVersionLen - 1);

            int hardVersionlen = 0;
            for (int i = 64; i < 128; ++i)
            {
                hardVersionlen = i + 1 - 64;
                if (buffer[i] == '\0')
                {
                    break;
                }
            }
            String hardVersion = new String(buffer, 64, hardVersionlen - 1);
            int batteryCapacity = ByteUtils.bytesToInt(buffer, 128);

            CameraDevice.BellInfo bellInfo = new CameraDevice.BellInfo(mcuVersion, hardVersion, batteryCapacity);
            this.bellInfo = bellInfo;
            return bellInfo;
        }

        return null;
    }


    /**
     * Reads status from bytes 0-3 and strength from bytes 4-7 of a 20-byte reply, the layout that
     * PirMotion.toBytes writes.
     */
    @Override
    public synchronized CameraDevice.PirMotion queryPirMotion()
    {
        byte[] result = this.getIoCtrlRetry(5120, 20);
        if (result != null)
        {
            int pirStatus = ByteUtils.bytesToInt(result, 0);
            int pirStrength = ByteUtils.bytesToInt(result, 4);
            CameraDevice.PirMotion pirMotion = new CameraDevice.PirMotion(pirStatus, pirStrength);
            this.pirMotion = pirMotion;
            return pirMotion;
        }
        return null;
    }

    /**
     * Sends the 8-byte packing from toBytes and leaves the cached pirMotion unchanged.
     */
    @Override
    public synchronized int pushPirMotion(CameraDevice.PirMotion pirMotion)
    {
        byte[] buf = pirMotion.toBytes();
        return this.sendIoCtrlRetry(5121, buf);
    }

    /**
     * Builds a 76-byte request with the SSID from byte 0 and the password from byte 32. Unused
     * bytes stay 0, so shorter strings are NUL-padded, and bytes 64 and 65 get the fixed values
     * set below.
     */
    @Override
    public int setWifiCredentials(String ssid, String password)
    {
        byte[] buf = new byte[76];
        byte[] ssidBuf = ssid.getBytes();
        System.arraycopy(ssidBuf, 0, buf, 0, ssidBuf.length);
        byte[] pwdBuf = password.getBytes();
        System.arraycopy(pwdBuf, 0, buf, 32, pwdBuf.length);
        int pos = 64;
        buf[pos] = 0;
        buf[pos + 1] = 6;
        return this.sendIoCtrlRetry( 834, buf);
    }

    /**
     * Returns 0 after replacing apInfoList, or -1 when the read fails even after one reconnect.
     * The reply is a 4-byte count followed by 36-byte entries, each a 32-byte SSID then mode,
     * encryption, signal and status bytes. The loop stops at the count or before an entry would
     * run past the buffer, so with 1024 bytes at most (1024-4)/36 = 28 entries are read.
     */
    @Override
    public int listWifi()
    {
        int result = 0;
        byte[] listBuf = this.getIoCtrlRetry(832, 1024);
        if (listBuf == null)
        {
            result = -1;
        }
        else
        {
            Logger.debug("wifi list " + Arrays.toString(listBuf));

            int num = ByteUtils.bytesToInt(listBuf, 0);
            Logger.debug("wifi list num = " + num);

            int pos = 4;
            int unit = 36;
            int maxEntries = (listBuf.length - pos) / unit;
            // The capacity is clamped to 0..28, so a negative or oversized count from the device
            // cannot make the ArrayList constructor throw.
            this.apInfoList = new ArrayList<>(Math.max(0, Math.min(num, maxEntries)));

            for (int i = 0; i < num && pos + unit * (i + 1) <= listBuf.length; i++)
            {
                int offset = pos + unit * i;
                if (offset >= pos + unit * num)
                {
                    break;
                }

                CameraDevice.WifiApInfo info = new CameraDevice.WifiApInfo();
                info.setSsid(decodeString(listBuf, offset, 32));
                // Each of these four fields is a single signed byte widened to int, so stored
                // values above 127 become negative.
                info.setMode(listBuf[offset + 32]);
                info.setEncType(listBuf[offset + 32 + 1]);
                info.setSignal(listBuf[offset + 32 + 2]);
                info.setStatus(listBuf[offset + 32 + 3]);
                this.apInfoList.add(info);

                Logger.debug("info:" +info);

            }
        }
        return result;
    }



    /**
     * Decodes len bytes with the platform default charset and strips trailing NUL characters only;
     * a NUL in the middle is kept.
     */
    private String decodeString(byte[] buf, int offset, int len)
    {
        String origin = new String(buf, offset, len);
        int pos = origin.length() - 1;
        int trimLen = origin.length();
        while (pos >= 0)
        {
            char b = origin.charAt(pos);
            if (b != '\0')
            {
                break;
            }
            --trimLen;
            --pos;
        }
        return origin.substring(0, trimLen);
    }


    /**
     * Returns -1 without sending when no channel is open. Otherwise it clears the video buffer,
     * sends the start command, and only if the device accepts it stops any old receiver before
     * starting a new one on the current channel. No reconnect is tried, and the command's result
     * is returned.
     */
    @Override
    public synchronized int startVideo(VideoCallback videoCallback)
    {
        int res = -1;
        try
        {
            if (this.channelId >= 0)
            {
                AVAPIs.avClientCleanVideoBuf(this.channelId);

                int ret = this.sendIoCtrlValue(511, 0);
                if (ret >= 0)
                {

                    if (videoReceiver != null)
                    {
                        videoReceiver.stop();
                    }
                    videoReceiver = new VideoReceiver(this.channelId, videoCallback);
                    videoReceiver.start();
                }
                else
                {
                    Logger.error("start video stream failed " + new ErrorCodeThrowable(ret).getMessage());
                }
                res = ret;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Follows the same sequence as startVideo, but with the audio buffer, command and receiver.
     */
    @Override
    public synchronized int startAudio(AudioCallback audioCallback)
    {
        int res = -1;
        try
        {
            if (this.channelId >= 0)
            {
                AVAPIs.avClientCleanAudioBuf(this.channelId);

                int ret = this.sendIoCtrlValue(768, 0);
                if (ret >= 0)
                {
                    if (audioReceiver != null)
                    {
                        audioReceiver.stop();
                    }
                    audioReceiver = new AudioReceiver(this.channelId, audioCallback);
                    audioReceiver.start();
                }
                else
                {
                    Logger.error("start audio stream failed " + new ErrorCodeThrowable(ret).getMessage());
                }
                res = ret;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Only sends the stop command; the VideoReceiver keeps running until startVideo replaces it or
     * release() stops it.
     */
    @Override
    public synchronized int stopVideo()
    {
        return sendIoCtrlValue(767, 0);
    }


    /**
     * Likewise leaves the AudioReceiver running.
     */
    @Override
    public synchronized int stopAudio()
    {
        return sendIoCtrlValue(769, 0);
    }

    /**
     * Reserves a free IOTC channel, sends its number with IO-control command 848, then starts an
     * AV server on that channel for sendAudioData. A failed command is only logged and avServStart
     * still runs. Returns the server handle, or the channel error when no free channel was found.
     */
    @Override
    public synchronized int startTalk()
    {
        try
        {
            this.freeChannel = IOTCAPIs.IOTC_Session_Get_Free_Channel(this.sessionId);
            Logger.debug("av talker prepare channel :" + this.freeChannel);

            if (this.freeChannel < 0)
            {
                Logger.error("IOTC_Session_Get_Free_Channel failed " + new ErrorCodeThrowable(this.freeChannel).getMessage());
                return this.freeChannel;
            }

            int res = this.sendIoCtrlValue(848, this.freeChannel);
            Logger.debug("iotc user start speaker " + new ErrorCodeThrowable(res).getMessage());
            if (res < 0)
            {
                Logger.error("iotc user start speaker failed");
            }

            this.talkSession = AVAPIs.avServStart(this.sessionId, null, null, 10, 0, this.freeChannel);
            Logger.error("AVAPIs.avServStart " + new ErrorCodeThrowable(talkSession).getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return this.talkSession;
    }


    /**
     * Tears down only when a server handle exists. It leaves freeChannel for stopClient() to
     * reset, and always returns 0.
     */
    @Override
    public synchronized int stopTalk()
    {
        try
        {
            Logger.error("close talk " + this.talkSession);
            if (this.talkSession >= 0)
            {
                AVAPIs.avServStop(this.talkSession);
                Logger.error("avServStop");
                AVAPIs.avServExit(this.sessionId, this.freeChannel);
                Logger.error("avServExit");
            }
            this.talkSession = -1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }


    @Override
    public synchronized int sendAudioData(byte[] audioData, int size, byte[] frameInfo, int frameInfoSize)
    {
        return this.talkSession >= 0 ? AVAPIs.avSendAudioData(this.talkSession, audioData, size, frameInfo, frameInfoSize) : -1;
    }

    /**
     * Puts the username and password in two 32-byte fields of a 64-byte buffer, each cut at 32
     * bytes, so a value of 32 bytes or more has no NUL terminator. The local username and password
     * used by startClient() are not changed. Returns -1 when either argument is null.
     */
    @Override
    public int setUserCredentials(String originUserName, String originPwd)
    {
        int res = -1;
        if (originUserName != null && originPwd != null)
        {
            byte[] userNameBuf = originUserName.getBytes();
            byte[] pwdBuf = originPwd.getBytes();
            byte[] buf = new byte[64];
            System.arraycopy(userNameBuf, 0, buf, 0, userNameBuf.length > 32 ? 32 : userNameBuf.length);
            System.arraycopy(pwdBuf, 0, buf, 32, pwdBuf.length > 32 ? 32 : pwdBuf.length);
            res = this.sendIoCtrlRetry(818, buf);
        }
        return res;
    }


    //-----utils and tools

    private byte[] getIoCtrl(int cmd, int length)
    {
        // Sends cmd with a 20-byte zero payload, then reads the next reply into a buffer of the
        // requested length, with a timeout argument of 10000. Returns null and logs when an id is
        // negative, the send fails or the receive fails.
        int ret = -1;
        if (this.sessionId >= 0 && this.channelId >= 0)
        {
            byte[] sendBuf = new byte[20];
            ret = AVAPIs.avSendIOCtrl(this.channelId, cmd, sendBuf, sendBuf.length);
            if (ret >= 0)
            {
                byte[] recvBuf = new byte[length];
                int[] pIOType = new int[1];
                ret = AVAPIs.avRecvIOCtrl(this.channelId, pIOType, recvBuf, recvBuf.length, 10000);
                if (ret >= 0)
                {
                    return recvBuf;
                }
            }
        }
        Logger.error(ConstantNames.nameOf(cmd) + " " + cmd + " get io ctrl failed session=" + this.sessionId + " chan=" + this.channelId + " return=" + new ErrorCodeThrowable(ret).getMessage());
        return null;
    }

    /**
     * One reconnect and one more try; returns null if either fails.
     */
    private byte[] getIoCtrlRetry(int cmd, int length)
    {
        byte[] res = this.getIoCtrl(cmd, length);
        if (res == null)
        {
            int ret = this.reconnect();
            if (ret >= 0)
            {
                res = this.getIoCtrl(cmd, length);
            }
        }

        return res;
    }

    /**
     * Closes the client and session the failed call used before start() opens new ones.
     */
    private int reconnect()
    {
        this.stopClient();
        this.closeSession();
        // Callers already hold the monitor, and Java monitors are re-entrant, so the synchronized
        // start() runs inline here.
        return this.start();
    }

    /**
     * Sends the value as the 4 bytes from intToBytes. Returns the first send's result, or after a
     * failure either the reconnect error or the second send's result.
     */
    private int setIoCtrlRetry(int cmd, int value)
    {
        int res = this.sendIoCtrlValue(cmd, value);
        if (res < 0)
        {
            res = this.reconnect();
            if (res >= 0)
            {
                res = this.sendIoCtrlValue(cmd, value);
            }
        }
        return res;
    }

    private int sendIoCtrlRetry(int cmd, byte[] buf)
    {
        int res = this.sendIoCtrl(cmd, buf);
        if (res < 0)
        {
            res = this.reconnect();
            if (res >= 0)
            {
                res = this.sendIoCtrl(cmd, buf);
            }
        }
        return res;
    }

    /**
     * Error codes and device values share the int return, so any negative read, including a
     * negative device value, triggers one reconnect and retry. An exception gives -1.
     */
    private int queryIoCtrlValue(int cmd)
    {
        int result;
        try
        {
            result = this.readIoCtrlValue(cmd);
            if (result < 0)
            {
                result = this.reconnect();
                if (result >= 0)
                {
                    result = this.readIoCtrlValue(cmd);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Uses only the first 4 bytes of the 20-byte reply. Returns -1 when getIoCtrl gives null.
     */
    private int readIoCtrlValue(int cmd)
    {
        int res = -1;
        byte[] replyBuf = this.getIoCtrl(cmd, 20);
        if (replyBuf != null)
        {
            res = ByteUtils.bytesToInt(replyBuf, 0);
            Logger.debug(ConstantNames.nameOf(cmd) + " get value= " + res);
        }
        return res;
    }

    private int sendIoCtrlValue(int cmd, int value)
    {
        return this.sendIoCtrl(cmd, ByteUtils.intToBytes(value));
    }


    /**
     * Returns -1 without sending when either id is negative; otherwise returns the avSendIOCtrl
     * result. If an exception is thrown, ret keeps whatever value it last held.
     */
    private int sendIoCtrl(int cmd, byte[] buf)
    {
        int ret = -1;
        try
        {
            if (this.sessionId >= 0 && this.channelId >= 0)
            {
                ret = AVAPIs.avSendIOCtrl(this.channelId, cmd, buf, buf.length);
                Logger.info("set " + ConstantNames.nameOf(cmd) + " :" + new ErrorCodeThrowable(ret).getMessage() + " , " + Arrays.toString(buf));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    private void sleepMillis(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Checks only uid and username, so an empty or null password passes.
     */
    private boolean hasValidCredentials()
    {
        return !Checks.isEmptyString(this.uid) && !Checks.isEmptyString(this.username);
    }
}
