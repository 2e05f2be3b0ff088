/*
 * Runs as a started, unbound service that broadcasts the encoded bell list over UDP. Each start
 * command makes sure a cached thread pool exists and then asks startSync to launch the send task,
 * which ShareCodec-encodes the bells from BellDataManager and sends the datagram up to five times.
 * The syncRunning flag keeps a second task from launching while it is set, and onDestroy sets
 * stopped so the loop makes no further send.
 */
package com.solvodor.zrt.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.util.ShareCodec;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BellService extends Service {


    /**
     * Created lazily by ensureExecutor, which onStartCommand calls before startSync because
     * startSync uses it without a null check.
     */
    ExecutorService executor;
    /**
     * Set once a send task is launched; while true, startSync only logs a warning.
     */
    private AtomicBoolean syncRunning = new AtomicBoolean(false);
    /**
     * Checked before each send attempt; after onDestroy sets it, the loop exits at its next check,
     * after the current pause.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureExecutor();
        startSync();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            stopped.set(true);
        }

        super.onDestroy();
    }

    private synchronized void startSync() {
        if (syncRunning.get()) {
            Logger.warn("sync bell is running ,return");
            return;
        }

        syncRunning.set(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String shareInfo = ShareCodec.encodeShares(BellDataManager.getInstance().getBells());
                // An empty or null encoding means nothing to send, so the task ends without
                // opening a socket.
                if (TextUtils.isEmpty(shareInfo)){
                    return ;
                }

                byte[] buffer = shareInfo.getBytes();
                DatagramSocket socket = null;
                DatagramPacket packet = null;
                try {
                    // Binds local port 1250; if it is already in use, the SocketException ends the
                    // task before any send.
                    socket = new DatagramSocket(1250);//port
                    packet = new DatagramPacket(buffer, buffer.length);
                    packet.setSocketAddress(new InetSocketAddress(System.getProperty("bell.sync.host", "255.255.255.255"), 6699));//broadcast address, the property bell.sync.host sets another
                } catch (SocketException e) {
                    e.printStackTrace();
                    return;
                }

                // Each pass sends once, then sleeps 500 ms whether or not the send failed, so five
                // attempts span about 2.5 seconds.
                int tryCount = 5;
                while (tryCount > 0 && !stopped.get()) {
                    if (socket != null && packet != null){
                        try {
                            socket.send(packet);
                        } catch (SocketException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }finally {
                            tryCount--;
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                socket.close();
            }
        });
    }

    private void ensureExecutor() {
        synchronized (this) {
            if (executor == null) {
                executor = Executors.newCachedThreadPool();
            }
        }
    }
}
