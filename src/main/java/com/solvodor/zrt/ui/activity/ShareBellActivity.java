/*
 * Shows a QR code holding one bell's share data. The uid passed to start is looked up in
 * BellDataManager, and the bell's uid, username and password are encoded with ShareCodec, the same
 * codec MainActivity decodes share strings with. The 400 by 400 QR bitmap is built on an io thread
 * and set on the image view on the main thread. When no bell matches the uid nothing is emitted
 * and the image stays empty.
 */
package com.solvodor.zrt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.solvodor.lib.CameraDevice;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.ui.base.BaseActivity;
import com.solvodor.zrt.util.ShareCodec;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * 分享BELL
 */

public class ShareBellActivity extends BaseActivity {

    public static void start(Context context, String uid) {
        Intent intent = new Intent(context, ShareBellActivity.class);
        intent.putExtra("uid", uid);
        context.startActivity(intent);
    }

    private CameraDevice bell;
    private ImageView qrImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_bell);
        // loadBell must run before showQrCode because the background work reads bell; the bitmap
        // reaches qrImageView later on the main thread, after initViews has set it.
        loadBell();
        initViews();
        showQrCode();
    }

    private void showQrCode() {
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> subscriber) throws WriterException {
                if(bell != null) {
                    String shareString = ShareCodec.encodeShare(bell.getUid(), bell.getUsername(), bell.getPassword());
                    QRCodeWriter writer = new QRCodeWriter();
                    Map<EncodeHintType, Object> hintType = new HashMap<>();
                    // Lowest error-correction level, which leaves the most room for the encoded
                    // string.
                    hintType.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                    BitMatrix mat = writer.encode(shareString, BarcodeFormat.QR_CODE, 400, 400, hintType);
                    // RGB_565 is enough because every pixel is either opaque black or opaque
                    // white, copied from the matrix module by module.
                    Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.RGB_565);
                    try {
                        for(int y = 0; y < 400; y ++) {
                            for(int x = 0; x < 400; x ++) {
                                bitmap.setPixel(x, y, mat.get(x, y) ? 0xff000000 : 0xffffffff);
                            }
                        }
                        // Only one bitmap is emitted and onComplete is never called. A failure
                        // while filling pixels is caught and printed, and a WriterException from
                        // encode goes to an onError that does nothing, so either way no image
                        // appears.
                        subscriber.onNext(bitmap);
                    }  catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap value) {
                        showBitmap(value);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    private void showBitmap(Bitmap value) {
                        qrImageView.setImageBitmap(value);
                    }
                });
    }

    private void loadBell() {
        // Null when the activity was started without the "uid" extra that start adds.
        String uid = getIntent().getStringExtra("uid");

        bell = BellDataManager.getInstance().getBellByUid(uid);
    }

    private void initViews() {
        findViewById(R.id.id_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        qrImageView = (ImageView) findViewById(R.id.id_qr_iv);
    }
}
