/*
 * Shows every error message as a toast, so subclasses only supply onSuccess.
 */
package cc.velledex.h5.network;

import android.content.Context;

import cc.velledex.h5.network.bean.BaseBean;
import cc.velledex.h5.util.ToastUtil;

public abstract class MsgCallback<T extends BaseBean> extends AppCallback<T> {

    public MsgCallback(Context context) {
        super(context);
    }

    public MsgCallback(boolean ContextNullable) {
        super(ContextNullable);
    }

    public MsgCallback(Context context, boolean isClose) {
        super(context, isClose);
    }

    @Override
    public void onError(String msg, int code) {

        // msg is either the server's message or fixed text from BaseCallback, such as the
        // network-unavailable text.
        ToastUtil.showToast(msg);
    }
}
