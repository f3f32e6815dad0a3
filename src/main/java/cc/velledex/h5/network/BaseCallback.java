/*
 * Retrofit Callback that sorts HTTP-level and body-level outcomes into baseSuccess or baseError,
 * attaching user-facing messages and numeric codes. onResponse checks the HTTP status first, then
 * passes non-null bodies to isDataOk, which calls t.set() and inspects the bean's own code.
 * onFailure maps transport failures to -1 or -2 depending on connectivity. Nothing is delivered
 * once isDestroyed is true. A 401 at either level also triggers DataTransfer's token-invalid
 * handling.
 */
package cc.velledex.h5.network;

import android.content.Context;

import cc.velledex.h5.activity.BaseActivity;
import cc.velledex.h5.activity.UIActivity;
import cc.velledex.h5.common.DataTransfer;
import cc.velledex.h5.common.LogicHelper;
import cc.velledex.h5.network.bean.BaseBean;

import com.orhanobut.logger.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseCallback<T extends BaseBean> implements Callback<T> {
    /**
     * 702 and 703 are matched against the HTTP status, and 701 against the bean's code.
     */
    public static final int CODE_RECALL = 701;
    public static final int CODE_SILENCE = 702;
    public static final int CODE_FAILED = 703;
    /**
     * Not final, so it can be reassigned at runtime; both 401 checks read it.
     */
    public static int CODE_TOKEN_INVALID = 401;

    /**
     * When true, a null context is accepted, and closeDialog never touches an activity.
     */
    public boolean mContextNullable = false;
    protected Context mContext;

    public BaseCallback(Context context) {
        mContext = context;
    }

    public BaseCallback(boolean ContextNullable) {
        mContextNullable = ContextNullable;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (isDestroyed()) {
            return;
        }
        int code = response.code();
        // A 702 closes the dialog and ends there, so neither baseSuccess nor baseError runs, and
        // subclasses get no onError or onAfter.
        if (code == CODE_SILENCE) {
            closeDialog();
            return;
        }

        // baseError runs before onTokenInvalid, so the caller's own error handling happens first.
        if(code == CODE_TOKEN_INVALID) {
            baseError(call, new Throwable("登录信息已失效，请重新登录!"), code);
            DataTransfer.data().onTokenInvalid(mContext);
            return;
        }
        if (code == CODE_FAILED) {
            baseError(call, new Throwable("请求失败"), response.code());
            return;
        }
        // Other statuses, such as 500, fall through here; Retrofit leaves body() null for
        // unsuccessful responses, so they end as the generic error carrying their HTTP code.
        T t = response.body();
        if (t != null) {
            isDataOk(call, response, t);
        } else {
            baseError(call, new Throwable("请求出错"), response.code());
        }

    }

    /**
     * True when the context is null and nulls are not allowed, or when it is a destroyed
     * BaseActivity; any other non-null context counts as alive.
     */
    private boolean isDestroyed() {
        if(mContext == null && !mContextNullable) {
            return true;
        }

        return mContext != null && mContext instanceof BaseActivity && ((BaseActivity) mContext).isDestroyed();
    }

    protected void closeDialog() {
        // Only a UIActivity context has a progress dialog closed.
        if (!mContextNullable && mContext!= null && (mContext instanceof UIActivity)) {
            ((UIActivity) mContext).closeProgressDialog();
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (isDestroyed()) {
            return;
        }

        // Logging is guarded so that a logger failure cannot stop the error from reaching
        // baseError.
        try {
            Logger.e(t.getMessage());
        } catch (Exception e) {

        }

        // Example: a timeout with no network gives code -1 and the network message; with network,
        // -2 and "请求失败".
        if(!LogicHelper.isConnectedNetwork()) {
            baseError(call, new Throwable("当前网络不可用，请检查网络"), -1);
        } else {
            baseError(call, new Throwable("请求失败"), -2);
        }
    }

    public abstract void baseSuccess(Call<T> call, Response<T> response, T t);

    public abstract void baseError(Call<T> call, Throwable throwable, int code);

    public void isDataOk(Call<T> call, Response<T> response, T t) {
        // set() runs before isSuccess and getCode are read, so anything it fills in is seen by
        // those checks.
        t.set();

        int code = t.getCode();
        if (t.isSuccess()) {
            baseSuccess(call, response, t);
        } else {
            if(t.getCode() == CODE_TOKEN_INVALID) {
                baseError(call, new Throwable("登录信息已失效，请重新登录!"), code);
                DataTransfer.data().onTokenInvalid(mContext);
            } else if(t.getCode() == CODE_RECALL) {
                baseError(call, new Throwable("请求失败，请重试"), code);
            }else {
                // Connectivity is checked first, so being offline reports -1 instead of the
                // server's code.
                if(!LogicHelper.isConnectedNetwork()) {
                    baseError(call, new Throwable("当前网络不可用，请检查网络"), -1);
                } else {
                    baseError(call, new Throwable(t.getMessage()), code);
                }
            }
        }
    }
}
