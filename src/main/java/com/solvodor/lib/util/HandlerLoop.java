package com.solvodor.lib.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Runs onMessage on its own HandlerThread. The what value -1 is reserved for quitting, so
 * subclasses must not send it.
 */
public abstract class HandlerLoop {
    private Handler handler;
    private HandlerThread thread;
    private volatile boolean quitting = false;
    private String threadName;

    public HandlerLoop(String threadName) {
        this.threadName = threadName;
    }

    protected void start() {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // quitSafely still delivers the messages queued before this one. Messages sent
                // afterwards are dropped.
                if (msg.what == -1) {
                    if (thread != null) {
                        thread.quitSafely();
                        handler = null;
                    }
                } else {
                    onMessage(msg);
                }
            }
        };
    }

    protected void quit() {
        // Setting quitting before sending -1 makes every later send a no-op, so the quit message
        // is the last one queued. It is sent directly, because sendEmpty drops every message once
        // quitting is set.
        quitting = true;
        if (handler != null) {
            handler.obtainMessage(-1).sendToTarget();
        }
    }

    protected void sendEmpty(int what) {
        // Messages sent before start() or after quit() are silently dropped.
        if (handler != null && !quitting) {
            handler.obtainMessage(what).sendToTarget();
        }
    }

    protected void sendWithObject(int what, Object obj) {
        if (handler != null && !quitting) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    protected void sendWithArgs(int what, int arg1, int arg2, Object obj) {
        if (handler != null && !quitting) {
            handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }

    abstract protected void onMessage(Message msg);
}
