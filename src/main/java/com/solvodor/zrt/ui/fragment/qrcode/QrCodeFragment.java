/*
 * Produces a QR code carrying the network details another device needs to reach this phone. When
 * the view is created and a QrCodeCallback is already set, the SSID and password come from the
 * callback's BellInfo, the phone's IPv4 address comes from getLocalIp, and a port is picked at
 * random. Just before the image view first draws, the text is encoded into a bitmap on an IO
 * thread and shown on the main thread. After that, the port is reported back through onPortReady,
 * and the next button forwards to the step listener.
 */
package com.solvodor.zrt.ui.fragment.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.bean.BellInfo;
import com.solvodor.zrt.ui.fragment.bluetooth.BaseBluetoothFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class QrCodeFragment extends BaseBluetoothFragment {

    private ImageView qrImageView;
    private String ssid;
    private String password;
    private String ip;
    private int port;
    /**
     * Must be set before onCreateView; otherwise initConfig does nothing, and no code is drawn and
     * no port is reported.
     */
    QrCodeCallback listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_qr_code, container, false);
        bindViews(root);
        initConfig();
        return root;
    }

    private void initConfig() {
        if (listener != null) {
            BellInfo wifiConfig = listener.getWifiConfig();
            ssid = wifiConfig.getName();
            // A null description becomes an empty password, so the encoded text never contains the
            // word null in that position.
            password = wifiConfig.getDescription() == null ? "" : wifiConfig.getDescription();
            ip = getLocalIp(getContext());
            port = pickRandomPort();

            qrImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removing itself first makes the QR code build only once, on the first draw
                    // pass; returning true lets that pass go ahead.
                    qrImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    generateQrCode(200, 200);
                    return true;
                }
            });
        }
    }

    private void generateQrCode(final int width, final int height) {
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws WriterException {
                String content = "SSID=" + ssid + "PASS=" + password + "IP=" + ip + "PORT=" + port;
                Logger.log("content: SSID=" + ssid + "IP=" + ip + "PORT=" + port);
                QRCodeWriter writer = new QRCodeWriter();
                Map<EncodeHintType, String> hints = new HashMap<>();
                // QRCodeWriter can return a matrix larger than the requested 200x200, so the
                // bitmap takes the matrix size rather than the arguments.
                BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
                Bitmap bm = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
                for (int i = 0; i < matrix.getWidth(); i++) {
                    for (int j = 0; j < matrix.getHeight(); j++) {
                        // Set modules become black pixels and the rest become white, with i as the
                        // x position and j as the y position.
                        if (matrix.get(i, j)) {
                            bm.setPixel(i, j, Color.BLACK);
                        } else {
                            bm.setPixel(i, j, Color.WHITE);
                        }
                    }
                }
                e.onNext(bm);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver() {
                    @Override
                    public void onNext(Object o) {
                        showBitmap((Bitmap) o);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    private void showBitmap(Bitmap bm) {
                        Logger.log("qr finish " + bm.getWidth() + "x" + bm.getHeight());
                        qrImageView.setImageBitmap(bm);
                        // The port is reported only after the image has been placed in the view.
                        notifyListener();
                    }
                });
    }

    private void notifyListener() {
        if(listener != null){
            listener.onPortReady(port);
        }
    }

    private int pickRandomPort() {
        // Math.random returns values below 1, so the result lies between 6000 and 8999 inclusive.
        return 6000 + (int) (Math.random() * (3000));
    }

    private void bindViews(View root) {
        root.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getStepListener() != null) {
                    getStepListener().nextStep();
                }
            }
        });
        qrImageView = (ImageView) root.findViewById(R.id.id_qrcode);
    }

    /**
     * 利用GPRS或者wifi获取本地手机的IP地址
     *
     * @param context 上下文Context
     * @return 手机IP地址
     */
    public static String getLocalIp(Context context) {
        // Returns null when there is no active network, when the network is not connected, or when
        // its type is neither mobile nor wifi.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null || !activeNetInfo.isConnected()) {
            return null;
        }

        String ipAddress = null;
        /**
         * 返回值 NetworkInfo.getType() 1 表示 wifi是连接着 0 表示存在可用的移动网络
         */

        if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) { // 3G or GPRS
            try {
                // On mobile data, the first non-loopback IPv4 address found on any interface is
                // returned, in the order the system lists them; a SocketException leads to a null
                // result.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                        .hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                            .hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()
                                && inetAddress instanceof Inet4Address) {

                            ipAddress = inetAddress.getHostAddress();
                            return ipAddress;
                        }
                    }
                }
            } catch (SocketException ex) {
                ex.printStackTrace();
            }
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // WifiInfo gives the address as an int, which formatIpv4 turns into dotted text.
            int ipAddress_int = wifiInfo.getIpAddress();
            ipAddress = formatIpv4(ipAddress_int);
            return ipAddress;
        }
        return ipAddress;
    }

    public static String formatIpv4(int ipAddress_int) {
        return (ipAddress_int & 0xFF) + "." + ((ipAddress_int >> 8) & 0xFF) + "."
                + ((ipAddress_int >> 16) & 0xFF) + "."
                + (ipAddress_int >> 24 & 0xFF);
    }

    public void setListener(QrCodeCallback listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host, which supplies the wifi details before the code is built and
     * receives the chosen port once the code is shown.
     */
    public interface QrCodeCallback {
        void onPortReady(int port);

        BellInfo getWifiConfig();
    }
}
