/*
 * Builds a Retrofit instance whose OkHttp client adds a Bearer token and optional body logging,
 * and caches one generated service proxy per interface class. init reads the token source, debug
 * flag, server URL and Gson from DataTransfer. logic creates proxies lazily from mRetrofit. Both
 * constructors call init, so mRetrofit is set before logic can run.
 */
package cc.velledex.h5.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cc.velledex.h5.common.DataTransfer;
import cc.velledex.h5.network.util.IApiLogic;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiLogic implements IApiLogic<Object> {
    private static final String TAG = "ApiLogic";

    public Retrofit mRetrofit;
    /**
     * Keyed by service interface; each value is the proxy that mRetrofit generated for it.
     */
    private Map<Class, Object> mLogics;

    public ApiLogic() {
        this(null);
    }

    public ApiLogic(Class apiCls) {
        init();
    }

    public void init() {

        // Cached proxies are bound to the previous Retrofit, its base URL and its client, so a
        // re-init must discard them.
        if (mLogics != null) {
            mLogics.clear();
        }
        Interceptor authInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request orig = chain.request();
                Request.Builder requestBuilder = orig.newBuilder();
                // The token is read on every request, so a token stored after init is still sent;
                // a null token sends no Authorization header.
                String token = DataTransfer.data().getToken();
                if(token != null) {
                    requestBuilder.addHeader("Authorization", "Bearer "+token);
                }

                return chain.proceed(requestBuilder.build());
            }
        };

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> {
            Log.i("RetrofitLog", "retrofitBack = " + message);
        });
        // 打开OkHTTP日志
        interceptor.setLevel(DataTransfer.data().isDebug() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        // Auth is added before logging, so the logged request already carries the Authorization
        // header; the debug flag is read only when init runs.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .addInterceptor(authInterceptor)
                .addInterceptor(interceptor)
                .build();
        // Posting callbacks to the main looper lets BaseCallback touch activities and dialogs from
        // Callback methods.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(DataTransfer.data().getMobileServer())
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(DataTransfer.data().getGson()))
                .build();
    }

    public static String formatDate(Date data) {
        return null;
    }

    @Override
    public <T> T logic(Class<T> t) {
        if (mLogics == null) {
            mLogics = new HashMap<>();
        }
        // The first call for an interface creates its proxy, and later calls return that same
        // object until init clears the cache.
        Object obj = mLogics.get(t);
        if (obj == null) {
            obj = mRetrofit.create(t);
            mLogics.put(t, obj);
        }
        return (T) obj;
    }

    @Override
    public void register(Object obj) {

    }

    @Override
    public void unregister(Object obj) {

    }
}
