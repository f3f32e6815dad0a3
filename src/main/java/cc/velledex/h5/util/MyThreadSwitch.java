package cc.velledex.h5.util;

import android.os.Handler;
import android.os.Looper;

import cc.velledex.h5.common.OnEventP;

/**
 * Runs a task off the main thread; each event the task raises reaches callback on the main
 * thread. A task may raise several events.
 */
public abstract class MyThreadSwitch<T> {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public abstract void callback(T t);

    public void create(final OnEventP<OnEventP<T>> task) {
        new Thread(() -> task.onEvent(t -> mHandler.post(() -> callback(t)))).start();
    }
}
