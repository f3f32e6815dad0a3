/*
 * Ignores error messages with an empty onError; dialog closing and onAfter still happen in
 * AppCallback, and with no isClose constructor mIsClose stays true.
 */
package cc.velledex.h5.network;

import android.content.Context;

import cc.velledex.h5.network.bean.BaseBean;

public abstract class SilenceCallback<T extends BaseBean> extends AppCallback<T> {
    public SilenceCallback(Context context) {
        super(context);
    }

    public SilenceCallback(boolean ContextNullable) {
        super(ContextNullable);
    }

    @Override
    public void onError(String msg, int code) {
    }
}
