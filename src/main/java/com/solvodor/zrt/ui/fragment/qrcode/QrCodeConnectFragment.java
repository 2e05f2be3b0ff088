/*
 * Shows connection progress while waiting for a StatusHolder event from EventBus. A Timer ticks
 * every 500 ms from zero and posts its count to a main-thread Handler, which shows it as a
 * percentage capped at 99. The event stops the timer and then either shows 100% and passes the
 * status message to the ResultCallback, or shows a failure text. The timer and the subscription
 * both start in onCreateView and end in onDestroyView.
 */
package com.solvodor.zrt.ui.fragment.qrcode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvodor.zrt.R;
import com.solvodor.zrt.data.holder.StatusHolder;
import com.solvodor.zrt.ui.fragment.bluetooth.BaseBluetoothFragment;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QrCodeConnectFragment extends BaseBluetoothFragment {

    private Timer timer;
    private int progress = 0;
    private TextView progressText;
    private TextView statusText;
    ResultCallback listener;
    /**
     * Runs on the main looper so posts from the Timer thread and from EventBus reach the TextViews
     * on the UI thread; 2001 is a tick with the count in arg1, 2002 is success with the result
     * string in obj, and 2003 is failure.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2001:
                    int progress = msg.arg1;
                    // Ticks count half-seconds, so the count reaches 100 after 50 seconds and
                    // still reads 99%; only the success message shows 100%.
                    if(progress > 99){
                        progress = 99;
                    }
                    progressText.setText(progress + "%");
                    break;
                case 2002:
                    String result = (String) msg.obj;
                    progressText.setText("100%");
                    if (listener != null) {
                        listener.onResult(result);
                    }
                    break;
                case 2003:
                    statusText.setText(R.string.config_fail);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_bluetooth_5, container, false);
        // Views must be bound first, because startProgressTimer writes to statusText.
        bindViews(root);
        startProgressTimer();
        EventBus.getDefault().register(this);
        return root;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        timer.cancel();
        super.onDestroyView();
    }

    private void bindViews(View root) {
        progressText = (TextView) root.findViewById(R.id.progress_tv);
        statusText = (TextView) root.findViewById(R.id.status_tv);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StatusHolder statusHolder) {
        // The result ends the wait, so no later tick can overwrite what it shows.
        timer.cancel();
        if (statusHolder.isEnabled()) {
            String uid = statusHolder.getMessage();
            // The status message becomes the result string handed to the callback through message
            // 2002.
            handler.obtainMessage(2002, uid).sendToTarget();
        } else {
            handler.obtainMessage(2003).sendToTarget();
        }
    }

    private void startProgressTimer() {
        timer = new Timer();
        progress = 0;
        timer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run() {
                // The post-increment makes the first tick, which fires with no delay, show 0%; the
                // counter field is written from the Timer thread.
                handler.obtainMessage(2001, progress++, 0).sendToTarget();
            }
        },0,500);
        statusText.setText(R.string.camera_connecting);
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    public interface ResultCallback {
        void onResult(String result);
    }
}
