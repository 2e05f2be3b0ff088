/*
 * Three-step setup wizard, marked deprecated: pick a Wi-Fi network, show a QR code, then wait for
 * the device to connect back. Steps are stacked fragments driven by nextStep and Back, as in the
 * Bluetooth wizard. When the QR step reports a port, a server thread listens there, reads the uid
 * the device sends, echoes it and posts a StatusHolder on EventBus. onResult returns a non-empty
 * uid to the caller with RESULT_OK. Interrupting the thread closes its socket, which is how a
 * newer port or onDestroy stops a wait.
 */
package com.solvodor.zrt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.solvodor.lib.util.Checks;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.holder.StatusHolder;
import com.solvodor.zrt.data.bean.BellInfo;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.ui.fragment.bluetooth.BaseBluetoothFragment;
import com.solvodor.zrt.ui.fragment.bluetooth.BluetoothFragment4;
import com.solvodor.zrt.ui.fragment.bluetooth.StepListener;
import com.solvodor.zrt.ui.fragment.qrcode.QrCodeConnectFragment;
import com.solvodor.zrt.ui.fragment.qrcode.QrCodeFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

import org.greenrobot.eventbus.EventBus;

@Deprecated
public class ConfigureQrcodeActivity extends BaseActivity implements BluetoothFragment4.OnWifiSelectedListener, StepListener, QrCodeConnectFragment.ResultCallback, QrCodeFragment.QrCodeCallback {
    /**
     * Index equals step: 0 Wi-Fi picker, 1 QR code, 2 connect result.
     */
    private BaseBluetoothFragment[] fragments;
    private String[] fragmentTags;
    private int currentStep = 0;

    private BellInfo selectedWifi;
    private ConnectServerThread connectThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        // A recreated wizard starts over: the steps restored with it lack the listeners and the
        // choices this activity held, and initFragments adds the first step again.
        if (savedInstanceState != null) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        initTitleBar();
        initFragments();
    }

    private void initTitleBar() {
        findViewById(R.id.id_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initFragments() {
        BluetoothFragment4 wifiFragment;
        QrCodeFragment qrCodeFragment;
        QrCodeConnectFragment connectFragment;
        fragments = new BaseBluetoothFragment[3];

        wifiFragment = new BluetoothFragment4();
        wifiFragment.setWifiSelectedListener(this);
        fragments[0] = wifiFragment;

        qrCodeFragment = new QrCodeFragment();
        qrCodeFragment.setListener(this);
        fragments[1] = qrCodeFragment;

        connectFragment = new QrCodeConnectFragment();
        connectFragment.setListener(this);
        fragments[2] = connectFragment;

        fragmentTags = new String[fragments.length];
        for (int i = 0; i < fragmentTags.length; i++) {
            fragmentTags[i] = "QR_FRAG_TAGS_" + i;
        }

        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] != null) {
                fragments[i].setStepListener(this);
            }
        }

        showFragment(0);
    }

    void showFragment(int step) {
        currentStep = step;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (step != 0) {
            ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
        }
        // Tags run QR_FRAG_TAGS_0 to QR_FRAG_TAGS_2; add keeps earlier steps beneath so Back can
        // reveal them.
        ft.add(R.id.id_qrcode_fl, fragments[step], fragmentTags[step]);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // At step 0 the activity finishes instead of popping, since popping the first transaction
        // would empty the container.
        if (currentStep > 0) {
            currentStep--;
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    public void nextStep() {
        // Steps stop at index 2, the last slot in fragments.
        if (currentStep < 2) {
            showFragment(currentStep + 1);
        }
    }

    @Override
    public void onWifiSelected(BellInfo wifi) {
        this.selectedWifi = wifi;
    }

    @Override
    public BellInfo getWifiConfig() {
        return selectedWifi;
    }

    @Override
    public void onPortReady(int port) {
        // Only the latest port gets a listener; the older thread's socket is closed, so it fails
        // out and posts a failure status.
        if (connectThread != null) {
            connectThread.interrupt();
        }

        connectThread = new ConnectServerThread(port);
        connectThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a server still waiting in accept, which would otherwise block for up to its
        // twenty-minute timeout.
        if (connectThread != null) {
            connectThread.interrupt();
        }
    }

    @Override
    public void onResult(String uid) {
        // An empty or null uid leaves the wizard open without a result.
        if (!Checks.isEmptyString(uid)) {
            Intent intent = new Intent();
            intent.putExtra("uid", uid);
            setResult(Activity.RESULT_OK, intent);

            finish();
        }
    }

    // Waits for the device to connect, reads its uid, echoes it back and posts the outcome.
    private static class ConnectServerThread extends Thread {
        private int port;
        /**
         * Volatile because it is assigned on this thread but closed from the caller's thread in
         * interrupt.
         */
        private volatile ServerSocket socket;

        public ConnectServerThread(int port) {
            super("connect-device-server-at-" + port);
            this.port = port;
        }

        /**
         * A thread blocked in accept does not see the interrupt flag, so the listening socket is
         * closed as well, which makes accept throw.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            super.run();
            Logger.debug("server started @thread=" + Thread.currentThread().getName());
            Socket clientSocket = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                socket = new ServerSocket(port);
                // An interrupt that came before the socket existed could not close it.
                if (isInterrupted()) {
                    socket.close();
                }

                final int second = 1000;
                final int minute = 60 * second;
                // 20 * 60 * 1000 gives 1,200,000 ms; if no device connects by then accept throws,
                // and the failure status is posted.
                final int timeout = 20 * minute;
                socket.setSoTimeout(timeout);
                clientSocket = socket.accept();

                is = clientSocket.getInputStream();

                os = clientSocket.getOutputStream();
                byte[] buffer = new byte[1024];
                // Only the first read is used, at most 1024 bytes; at end of stream read returns
                // -1, clamped to 0, which yields an empty uid and a failure status.
                int len = Math.max(is.read(buffer), 0);
                Charset charset = Charset.forName("UTF-8");
                String uid = new String(buffer, 0, len, charset);
                Logger.debug("receive uid " + uid);

                // Echoes the exact bytes received, in the same count, back to the device.
                os.write(buffer, 0, len);
                os.flush();
                if (Checks.isEmptyString(uid)) {
                    // The outcome is posted from this background thread; StatusHolder carries
                    // success and the uid or null.
                    EventBus.getDefault().post(new StatusHolder(false, null));
                } else {
                    EventBus.getDefault().post(new StatusHolder(true, uid));
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error("thread exit");
                // Any IOException lands here, including a timeout and a socket closed by
                // interrupt, so each of those also posts a failure.
                EventBus.getDefault().post(new StatusHolder(false, null));
            } finally {
                try {
                    if (clientSocket != null) {
                        clientSocket.close();
                    }

                    if (socket != null) {
                        socket.close();
                    }

                    if (is != null) {
                        is.close();
                    }

                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
