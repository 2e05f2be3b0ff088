/*
 * Runs device discovery on a cached thread pool. Each pass first tries IOTC_Lan_Search and then
 * the IOTC_Search_Device_Start and Result pair. The first hit from either is reported through
 * SearchCallback.onFound as an ApResult. The task ends on a hit, when stopSearch clears the shared
 * volatile flag, or after 50000 ms with onTimeout. The native layer is initialized through
 * IotcManager at the start of the task and deinitialized before it returns.
 */
package com.solvodor.lib.search;

import com.solvodor.lib.IotcManager;
import com.solvodor.lib.util.Logger;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.IOTC.st_SearchDeviceInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceSearcher {
    private static ExecutorService executor;
    /**
     * Starts true and is set back to true by each startSearch. It is shared, so one stopSearch
     * ends every running search task.
     */
    private static volatile boolean searching = true;

    /**
     * Returns true at once. The search runs on an executor thread, and the callbacks are called
     * from that thread, not from the caller's.
     */
    public static boolean startSearch(final SearchCallback callback) {
        searching = true;
        ensureExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int[] resultCount = new int[1];
                long start = System.currentTimeMillis();
                // This init/deinit pair goes through IotcManager, so its flag follows the native
                // state and a later connect can initialize again.
                IotcManager.initIotc();
                while (searching) {
                    Logger.info("start search server " + (System.currentTimeMillis() - start));
                    // Blocks this worker until the native search returns, so a stopSearch is only
                    // seen after that.
                    st_LanSearchInfo[] arr = IOTCAPIs.IOTC_Lan_Search(resultCount, 10000);
                    Logger.info("IOTC_Lan_Search " + (System.currentTimeMillis() - start));
                    if (arr != null && arr.length > 0) {
                        searching = false;
                        if (callback != null) {
                            // Deinitializing before onFound means the callback runs with the
                            // native layer already released.
                            IotcManager.deinitIotc();
                            Logger.info("IOTC_DeInitialize " + (System.currentTimeMillis() - start));
                            // Only the first result is used, and any others are dropped.
                            st_LanSearchInfo device = arr[0];
                            ApResult apResult = new ApResult();
                            // The IP and UID byte arrays are decoded with the platform default
                            // charset.
                            apResult.setIp(new String(device.IP));
                            apResult.setPort(device.port);
                            apResult.setUid(new String(device.UID));
                            callback.onFound(apResult);
                            Logger.info("IOTC_DeInitialize " + (System.currentTimeMillis() - start));
                            return;
                        }
                    }
                    Logger.info("IOTC_Lan_Search failed");
                    // Also runs when the LAN search found something but callback is null.
                    // searching is already false then, so the loop exits after this pass.
                    IOTCAPIs.IOTC_Search_Device_Start(50000, 10);
                    st_SearchDeviceInfo[] searchResult = IOTCAPIs.IOTC_Search_Device_Result(resultCount, 1);
                    if (searchResult != null && searchResult.length > 0) {
                        searching = false;
                        if (callback != null) {
                            IotcManager.deinitIotc();
                            st_SearchDeviceInfo device = searchResult[0];
                            ApResult apResult = new ApResult();
                            apResult.setIp(new String(device.IP));
                            apResult.setPort(device.port);
                            apResult.setUid(new String(device.UID));
                            callback.onFound(apResult);
                            return;
                        }
                    }
                    Logger.info("IOTC_Search_Device_Result failed");
                    // Elapsed time is measured from the task start and checked once per pass, so
                    // the timeout can fire later than 50000 ms. For example, if a pass starts at
                    // 45000 ms and its native calls take 10000 ms, onTimeout fires at about 55000
                    // ms.
                    if (System.currentTimeMillis() - start > 50000) {
                        if (callback != null) {
                            // Unlike onFound, onTimeout runs before the native layer is
                            // deinitialized.
                            callback.onTimeout();
                        }
                        searching = false;
                        IotcManager.deinitIotc();
                        return;
                    } else {
                        try {
                            // Waits 50 ms between passes.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            IotcManager.deinitIotc();
                        }
                    }
                }
                // Reached when the loop ends because stopSearch was called or a hit came with a
                // null callback.
                IotcManager.deinitIotc();
            }
        });
        return true;
    }

    public static void stopSearch() {
        searching = false;
    }

    /**
     * Creates one cached pool on first use, checked again inside the class lock.
     */
    private static void ensureExecutor() {
        if (executor == null) {
            synchronized (DeviceSearcher.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
    }

}
