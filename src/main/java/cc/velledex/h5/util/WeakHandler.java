package cc.velledex.h5.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler whose queued messages hold the callback only weakly, so a message waiting in the
 * queue keeps no activity alive. The WeakHandler itself holds the callback, so it stays reachable
 * for as long as the WeakHandler lives.
 */
public class WeakHandler {
    private final Handler.Callback mCallback;
    private final Handler mHandler;

    public WeakHandler(Looper looper, Handler.Callback callback) {
        mCallback = callback;
        mHandler = new ExecHandler(looper, new WeakReference<>(callback));
    }

    public boolean sendMessage(Message msg) {
        return mHandler.sendMessage(msg);
    }

    private static class ExecHandler extends Handler {
        private final WeakReference<Handler.Callback> mCallback;

        ExecHandler(Looper looper, WeakReference<Handler.Callback> callback) {
            super(looper);
            mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            Handler.Callback callback = mCallback.get();
            if (callback != null) {
                callback.handleMessage(msg);
            }
        }
    }
}
