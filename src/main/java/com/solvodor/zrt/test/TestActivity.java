/*
 * Connects to one camera device by its uid and plays it: the same session feeds a software video
 * decoder that draws through a YUV renderer on a GLSurfaceView, and also feeds an audio player.
 * onCreate builds and starts these, toolbar menu items then drive the session, playback,
 * recording, audio and snapshots, and onDestroy tears them down. The wake-up, stop-connect and
 * online-check items show the session's integer result code in a text view, turned into words by
 * ErrorCodeThrowable.
 */
package com.solvodor.zrt.test;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.error.ErrorCodeThrowable;
import com.solvodor.lib.media.AudioPlayer;
import com.solvodor.lib.media.BitmapCallback;
import com.solvodor.lib.media.MediaStream;
import com.solvodor.lib.media.Player;
import com.solvodor.lib.media.soft_codec.SoftDecoder;
import com.solvodor.lib.media.soft_codec.YuvRenderer;
import com.solvodor.lib.util.Logger;
import com.solvodor.zrt.R;
import com.solvodor.zrt.util.MediaStorage;

public class TestActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {
    private GLSurfaceView glSurfaceView;
    /**
     * Shared by the decoder, the audio player and the status menu items; onDestroy releases it
     * last, after both players.
     */
    private CameraDevice session;
    private Player audioPlayer;
    private MediaStream softPlayer;
    private YuvRenderer softRenderer;
    private TextView infoText;
    private ImageView snapshotView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setOnMenuItemClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        infoText = (TextView) findViewById(R.id.test_tv);
        snapshotView = (ImageView) findViewById(R.id.snapshot_iv);

        glSurfaceView = (GLSurfaceView) findViewById(R.id.id_surface);

        String uid = "YOUR_DEVICE_UID";

        session = IotcManager.newDevice(uid);
        // The renderer is both installed on the view and handed to the decoder, which links
        // decoded frames to the surface; GLSurfaceView allows setRenderer only once per view, so
        // this setup runs once per activity.
        softRenderer = new YuvRenderer(glSurfaceView);
        glSurfaceView.setRenderer(softRenderer);
        softPlayer = new SoftDecoder(session, softRenderer);
        softPlayer.start();

        audioPlayer = new AudioPlayer(session);
        audioPlayer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends a recording and the stream, quits both players' threads, then drops the session.
        softPlayer.stopRecord();
        softPlayer.pause();
        softPlayer.release();
        audioPlayer.close();
        audioPlayer.release();
        session.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_test, menu);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every branch reaches the return true below, so each click counts as handled, including
        // ids not listed here.
        switch (item.getItemId()) {
            case R.id.menu_item_wakeup:
                infoText.setText(wakeUpMessage());
                break;
            case R.id.menu_item_stop_conn:
                infoText.setText(stopConnectMessage());
                break;
            case R.id.menu_item_online:
                infoText.setText(checkOnlineMessage());
                break;
            case R.id.menu_item_play:
                softPlayer.play();
                break;
            case R.id.menu_item_stop:
                softPlayer.pause();
                break;
            case R.id.record_start:
                // On API 23 and up without the permission, the first tap only raises the system
                // request and records nothing; recording starts on a later tap once the permission
                // is granted.
                if (ensureStoragePermission()) {
                    String recordFile = MediaStorage.createRecordFile("YOUR_DEVICE_UID");
                    // When MediaStorage returns null, recording is skipped without any message.
                    if (recordFile != null) {
                        softPlayer.startRecord(recordFile);
                    }
                }
                break;
            case R.id.record_end:
                softPlayer.stopRecord();
                break;
            case R.id.menu_item_play_audio:
                audioPlayer.open();
                break;
            case R.id.menu_item_stop_audio:
                audioPlayer.close();
                break;
            case R.id.snapshot:
                // The bitmap comes back through the callback; its width and height are not used
                // here.
                softPlayer.requestSnapshot(new BitmapCallback() {
                    @Override
                    public void onFrameDecoded(final Bitmap snapshot, int width, int height) {
                        // Decoding callback may arrive off the UI thread
                        snapshotView.post(new Runnable() {
                            @Override
                            public void run() {
                                snapshotView.setImageBitmap(snapshot);
                            }
                        });
                    }
                });
                break;


            default:
                break;
        }

        return true;
    }

    /**
     * Returns true when writing external storage is already allowed: always below API 23, where it
     * is granted at install, and on newer versions only if checkSelfPermission reports it granted.
     * Otherwise it asks for it with request code 9 and returns false at once, without waiting for
     * the answer.
     */
    private boolean ensureStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                Logger.log("granted");
                return true;
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9);
                return false;
            }
        } else {
            Logger.log("checkMyPermission: ignore");
            return true;
        }
    }

    /**
     * Reports the code from session.release(), the same call onDestroy makes on the session.
     */
    private String stopConnectMessage() {
        return "stop connect " + errorMessage(session.release());
    }

    private String wakeUpMessage() {
        return "wake up:" + errorMessage(session.start());
    }

    private String checkOnlineMessage() {
        return "check online:" + errorMessage(session.checkOnline());
    }

    /**
     * Builds a throwable only to reuse its message text for the given error code; nothing is
     * thrown.
     */
    private String errorMessage(int error) {
        return new ErrorCodeThrowable(error).getMessage();
    }

}
