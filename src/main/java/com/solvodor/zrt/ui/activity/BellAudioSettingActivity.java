/*
 * Reads and writes a doorbell's speaker volume through a 0–100 seek bar. The device comes from
 * BellDataManager using the "uid" extra. On open, loadVolume queries the device on an IO thread
 * and moves the bar. When the user lets go of the bar, setVolume pushes the value to the device.
 * Each call shows a spinner until its result or error arrives on the main thread, and a successful
 * read or push is stored on the device and saved to the IotcManager database.
 */
package com.solvodor.zrt.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.error.ErrorCodeThrowable;
import com.solvodor.lib.util.Checks;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.ui.base.BaseActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class BellAudioSettingActivity extends BaseActivity {
    private SeekBar volumeSeek;
    private TextView volumeText;
    private View loadingView;

    private CameraDevice device;

    @Override
    protected int getStatusBarColor() {
        return Color.TRANSPARENT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bell_audio_setting);
        loadDevice();
        initViews();
    }

    private void loadDevice() {
        String uid = getIntent().getStringExtra("uid");
        // finish() does not stop onCreate, so initViews still runs with device null; the
        // background tasks check for null and report an error.
        if (Checks.isEmptyString(uid)) {
            finish();
        } else {
            device = BellDataManager.getInstance().getBellByUid(uid);
            if (device == null) {
                finish();
            }
        }
    }

    private void initViews() {
        findViewById(R.id.id_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.id_title_tv)).setText(R.string.audio_setting);

        volumeSeek = (SeekBar) findViewById(R.id.id_volume_seek);
        volumeText = (TextView) findViewById(R.id.id_volume_tv);
        loadingView = findViewById(R.id.id_volume_loading_pb);

        // The bar's range 0–100 is shown directly as a percentage.
        volumeSeek.setMax(100);
        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates on every change, including changes made in code, so a value of 42 shows
                // "42%".
                volumeText.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The push happens only when the drag ends, so a drag sends one command, not one
                // for every step.
                setVolume(seekBar.getProgress());
            }
        });

        loadVolume();
    }

    private void loadVolume() {
        loadingView.setVisibility(View.VISIBLE);
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                // Starts at -1 so that a null device also ends in an ErrorCodeThrowable with code
                // -1.
                int volume = -1;
                if (device != null) {
                    volume = device.querySpeakerVolume();

                    if (volume >= 0) {
                        // The value is emitted before the local copy is updated and saved, so the
                        // bar can move while the save is still running on the IO thread.
                        e.onNext(volume);
                        device.setSpeakerVolume(volume);
                        IotcManager.getDatabase().saveDevice(device);
                        return;
                    }
                }
                // A negative query result is treated as an error code and passed to onError
                // unchanged.
                e.onError(new ErrorCodeThrowable(volume));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Integer>() {
            @Override
            public void onNext(Integer value) {
                applyVolume(value);
            }

            public void applyVolume(Integer volume) {
                loadingView.setVisibility(View.GONE);
                // setProgress calls onProgressChanged and updates the text, but not
                // onStopTrackingTouch, so loading a value never pushes it back to the device.
                volumeSeek.setProgress(volume);
            }

            @Override
            public void onError(Throwable e) {
                // On failure the bar keeps its current position and only the spinner is hidden.
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void setVolume(final int volume) {
        loadingView.setVisibility(View.VISIBLE);
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                int result = -1;
                if (device != null) {
                    result = device.pushSpeakerVolume(volume);
                    // The local volume and database record change only after the device accepts
                    // the new value with a non-negative result.
                    if (result >= 0) {
                        device.setSpeakerVolume(volume);
                        IotcManager.getDatabase().saveDevice(device);
                        e.onNext(result);
                        return;
                    }
                }
                e.onError(new ErrorCodeThrowable(result));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Integer>() {
            @Override
            public void onNext(Integer value) {
                onSaved(value);
            }

            public void onSaved(Integer value) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable e) {
                // After a failed push the bar still shows the user's choice; no value is read
                // back.
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {

            }
        });
    }
}
