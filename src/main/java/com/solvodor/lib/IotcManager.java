/*
 * Static entry point over the IOTC and AV native APIs. It keeps the application context, applies
 * fixed connection timeouts and a buffer cap, and creates the device, stream, audio player and
 * recorder objects for a CameraDevice. initIotc and deinitIotc share the initialized flag under
 * the class lock, so a repeated call only logs a warning or note instead of reaching the native
 * layer again. getDatabase returns null until setContext or init has received a non-null context.
 */
package com.solvodor.lib;

import android.content.Context;

import com.solvodor.lib.db.DatabaseHelper;
import com.solvodor.lib.error.ErrorCodeThrowable;
import com.solvodor.lib.media.AudioPlayer;
import com.solvodor.lib.media.AudioRecorder;
import com.solvodor.lib.media.MediaStream;
import com.solvodor.lib.media.Player;
import com.solvodor.lib.media.soft_codec.SoftDecoder;
import com.solvodor.lib.util.Logger;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import java.util.concurrent.atomic.AtomicBoolean;

public class IotcManager {
    private static volatile AtomicBoolean initialized = new AtomicBoolean(false);
    private static Context appContext;

    public static void setContext(Context ctx) {
        if (ctx != null) {
            // Keeps the application context rather than the one passed in, so the static field
            // does not hold onto a shorter-lived component. A null argument leaves any earlier
            // context in place.
            appContext = ctx.getApplicationContext();
        }
    }

    public static void init(Context ctx) {
        setContext(ctx);
        configureTimeouts();
    }

    public static void configureTimeouts() {
        IOTCAPIs.IOTC_Setup_DetectNetwork_Timeout(8000); // 设置通讯方式探测过程的等待时长
        IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(8000); // 设置P2P连接过程的等待时长
        IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(8);
        // Caps the AV client buffer at 3 * 1024 * 1024 = 3145728.
        AVAPIs.avClientSetMaxBufSize(3 * 1024 * 1024);
        int[] iotcVersion = new int[1];
        // The native call writes the version into the one-element array.
        IOTCAPIs.IOTC_Get_Version(iotcVersion);
    }

    public static CameraDevice newDevice(String uid) {
        return new IotcCameraDevice(uid);
    }

    public static MediaStream newStreamSession(CameraDevice device) {
        return new SoftDecoder(device);
    }

    public static Player newAudioPlayer(CameraDevice device) {
        return new AudioPlayer(device);
    }

    public static AudioRecorder newAudioRecorder(CameraDevice device) {
        return new AudioRecorder(device);
    }

    public static DatabaseHelper getDatabase() {
        return appContext == null ? null : DatabaseHelper.getInstance(appContext);
    }

    /**
     * Only releases the native layer. The stored context stays, so getDatabase keeps working after
     * shutdown.
     */
    public static void shutdown() {
        deinitIotc();
    }

    /**
     * Holds the same class lock as deinitIotc, so a flag check and the native call that follows it
     * cannot interleave with the other method.
     */
    public static synchronized void initIotc() {
        if (initialized.get()) {
            Logger.warn("IOTC_Initialize2 already called!");
        } else {
            doInitialize(); // 防止重复调用初始
        }
    }

    public static synchronized void deinitIotc() {
        if (initialized.get()) {
            // The flag is cleared before the native call, so the next initIotc runs
            // IOTC_Initialize2 again.
            initialized.set(false);
            Logger.info("IOTC_DeInitialize begin");
            int ret = IOTCAPIs.IOTC_DeInitialize();
            // ErrorCodeThrowable is only built to format ret in the log and is not thrown.
            Logger.info("IOTC_DeInitialize finish " + (new ErrorCodeThrowable(ret)));
        } else {
            Logger.info("IOTC_DeInitialize already called!");
        }
    }

    private static synchronized void doInitialize() {
        // The flag is set before the native call and whatever ret is, so a failed IOTC_Initialize2
        // still counts as initialized until deinitIotc runs.
        initialized.set(true);
        Logger.info("IOTC_Initialize2 begin");
        int ret = IOTCAPIs.IOTC_Initialize2(0);
        Logger.info("IOTC_Initialize2 finish " + (new ErrorCodeThrowable(ret)));
    }
}
