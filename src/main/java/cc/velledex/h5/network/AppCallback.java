/*
 * Adds response bookkeeping and dialog closing to BaseCallback, turning baseSuccess and baseError
 * into onSuccess or onError followed by onAfter. It keeps the latest Call and Response for
 * subclasses to read. mIsClose decides whether the progress dialog is closed on errors.
 */
package cc.velledex.h5.network;

import android.content.Context;

import cc.velledex.h5.network.bean.BaseBean;

import retrofit2.Call;
import retrofit2.Response;

public abstract class AppCallback<T extends BaseBean> extends BaseCallback<T> {
    /**
     * True unless the (Context, boolean) constructor sets it.
     */
    private boolean mIsClose = true;
    private Call<T> mCall;
    private Response<T> mResponse;
    public AppCallback(Context context) {
        super(context);
    }

    public AppCallback(boolean ContextNullable) {
        super(ContextNullable);
    }

    public AppCallback(Context context, boolean isClose) {
        super(context);
        mIsClose = isClose;
    }

    public Context getContext() {
        return mContext;
    }

    public Call<T> getCall() {
        return mCall;
    }

    public Response<T> getResponse() {
        return mResponse;
    }

    /**
     * Returns false here; an override returning true drops the result, and onAfter is skipped as
     * well.
     */
    public boolean isDestroyed() {
        return false;
    }

    public void onAfter() {

    }

    @Override
    public void baseSuccess(Call<T> call, Response<T> response, T t) {
        mCall = call;
        mResponse = response;
        if (isDestroyed()) {
            return;
        }
        // On success the dialog is not closed here; only the error paths call closeDialog.
        if (t.isSuccess()) {
            onSuccess(t);
        } else {
            if(mIsClose) {
                closeDialog();
            }
            onError(t.getMessage(), t.getCode());
        }
        onAfter();
    }

    @Override
    public void baseError(Call<T> call, Throwable throwable, int code) {
        // mResponse is not updated on error, so it keeps whatever an earlier success stored.
        mCall = call;
        if (isDestroyed()) {
            return;
        }
        if(mIsClose) {
            closeDialog();
        }
        // The message is the user-facing text built by BaseCallback, or the server's own message.
        onError(throwable.getMessage(), code);
        onAfter();
    }

    public abstract void onSuccess(T t);

    public abstract void onError(String msg, int code);
}
