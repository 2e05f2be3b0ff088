/*
 * Null-tolerant accessors for a CameraDevice's display name, PIR status and battery level, plus
 * helpers for running work off the main thread. runTask wraps a device task in an Observable that,
 * on an IO scheduler thread, optionally starts the device connection, runs the task, emits its
 * result and optionally releases the connection. execute queues plain Runnables on one shared
 * background thread.
 */
package com.solvodor.zrt.util;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.error.ErrorCodeThrowable;
import com.solvodor.lib.util.Checks;
import com.solvodor.lib.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionHelper {
    /**
     * A single worker thread, so Runnables passed to execute run one at a time in submission
     * order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static String getDisplayName(CameraDevice device) {
        // A null device yields "", and a device with an empty name falls back to its UID.
        if (device == null) return "";
        String name = device.getName();
        if (Checks.isEmptyString(name)) {
            name = device.getUid();
        }
        return name;
    }

    public static int getPirStatus(CameraDevice device) {
        // Returns 0 when the device or its PIR data is absent; getBatteryCapacity does the same
        // when the bell info is missing.
        if (device == null || device.getPirMotion() == null) {
            return 0;
        }
        return device.getPirMotion().getPirStatus();
    }

    public static int getBatteryCapacity(CameraDevice device) {
        if (device == null || device.getBellInfo() == null) return 0;
        return device.getBellInfo().getBatteryCapacity();
    }

    public interface ConnectionTask {
        Object run(CameraDevice device);
    }

    public static Observable<Object> runTask(final CameraDevice device, final ConnectionTask task) {
        // Shorthand that both starts the connection before the task and releases it afterwards.
        return runTask(device, true, true, task);
    }

    /**
     * Runs the task on the device, optionally opening the connection before
     * and releasing it afterwards.
     */
    public static Observable<Object> runTask(final CameraDevice device,
                                    final boolean autoCreateConnection,
                                    final boolean autoReleaseConnection,
                                    final ConnectionTask task) {
        // Nothing runs until subscription; each subscriber triggers its own start, task run and
        // release on an IO thread.
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                int ret = 0;
                // A null device fails with error code -1 before any connection work is attempted.
                if (device == null) {
                    Logger.error("bell is null return");
                    emitter.onError(new ErrorCodeThrowable(-1));
                    return;
                }

                if (autoCreateConnection) {
                    Logger.info("auto release connection start ");
                    ret = device.start();
                }

                // A negative code from device.start() becomes the ErrorCodeThrowable and the task
                // never runs, but the connection is still released if autoReleaseConnection is
                // set. When autoCreateConnection is false, ret stays 0 and the task runs on
                // whatever connection the device already has.
                if (ret < 0) {
                    emitter.onError(new ErrorCodeThrowable(ret));
                    if (autoReleaseConnection) {
                        Logger.info("auto release connection init false ");
                        device.release();
                    }
                } else {
                    // A task that throws still releases the connection; the exception then reaches
                    // the subscriber's onError.
                    try {
                        // A null task emits nothing, yet the connection is still released.
                        if (task != null) {
                            Logger.info("auto release connection run task");
                            emitter.onNext(task.run(device));
                        }
                    } finally {
                        if (autoReleaseConnection) {
                            Logger.info("auto release connection end release ");
                            device.release();
                        }
                    }
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
