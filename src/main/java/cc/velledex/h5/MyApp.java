/*
 * Holds the process-wide state the rest of the app reaches statically. onCreate stores the
 * instance for getContext, registers it with DataTransfer as the IData provider, and hooks an
 * ActivityStack into the activity lifecycle. The IData methods are thin answers: one shared Gson,
 * configured paths and flags, and the token kept in preferences under "token". getContext and
 * getStack only work once onCreate has run, and PreferencesUtil, ToastUtil and LogicHelper all
 * depend on them.
 */
package cc.velledex.h5;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatDelegate;

import cc.velledex.h5.common.Config;
import cc.velledex.h5.common.DataTransfer;
import cc.velledex.h5.common.IData;
import cc.velledex.h5.network.ApiLogic;
import cc.velledex.h5.network.util.IApiLogic;
import cc.velledex.h5.util.PreferencesUtil;

import com.google.gson.Gson;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class MyApp extends Application implements IData {
    /**
     * Null until onCreate runs, so getContext returns null and getStack throws before then.
     */
    private static MyApp sApp;
    /**
     * A single stack for the whole process, filled by lifecycle callbacks from onCreate onward.
     */
    private final ActivityStack mStack = new ActivityStack();
    /**
     * Returned by every getGson call, so all callers share one configured instance.
     */
    private final Gson mGson = new Gson();

    public static Context getContext() {
        return sApp;
    }

    public static ActivityStack getStack() {
        return sApp.mStack;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so the static accessors already work for the calls that follow and for
        // everything after onCreate.
        sApp = this;
        DataTransfer.setData(this);
        // The application's onCreate runs before any activity is created, so registering here lets
        // the stack see every activity.
        registerActivityLifecycleCallbacks(mStack);
        Logger.addLogAdapter(new AndroidLogAdapter());
    }

    @Override
    public Gson getGson() {
        return mGson;
    }

    @Override
    public String getMobileServer() {
        return Config.MOBILE_SERVER;
    }

    /** The token the app keeps in its preferences under "token". */
    @Override
    public String getToken() {
        // Returns null when no token has been stored or after onTokenInvalid has removed it.
        return PreferencesUtil.getString("token", null);
    }

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    public boolean isTesting() {
        return BuildConfig.TEST;
    }

    @Override
    public String getExternalPathImages() {
        return Config.EXTERNAL_PATH_MEDIA;
    }

    @Override
    public String convertImageUrl(String url) {
        // Hands the url back unchanged.
        return url;
    }

    @Override
    public int getImgPlaceHolder() {
        // The placeholder and the default avatar use the same icon.
        return R.mipmap.icon_app;
    }

    @Override
    public int getImgAvatarDefault() {
        return R.mipmap.icon_app;
    }

    /** No limit. */
    @Override
    public int getImageMaxSize() {
        return 0;
    }

    /** No limit. */
    @Override
    public int getImageCropMaxSize() {
        return 0;
    }

    /** The app inflates with the platform's own factory. */
    @Override
    public LayoutInflater.Factory2 getLayoutInflaterFactory(AppCompatDelegate delegate) {
        return null;
    }

    /** The server no longer takes the token: drop it. */
    @Override
    public void onTokenInvalid(Context context) {
        PreferencesUtil.remove("token");
    }

    @Override
    public <T> IApiLogic<T> getApiLogic(Class<T> apiCls) {
        // Each call builds a new ApiLogic and caches nothing, so every caller registers and
        // unregisters its own instance.
        IApiLogic logic = new ApiLogic(apiCls);
        return logic;
    }

    /** The live activities, oldest first. */
    public static class ActivityStack implements ActivityLifecycleCallbacks {
        /**
         * Entries are added in creation order and removed on destruction, so a recreated activity
         * leaves as its old instance and comes back as a new one.
         */
        private final List<Activity> mActivities = new ArrayList<>();

        public void finishAllActivity() {
            // Loops over a copy, so an onActivityDestroyed that removes an entry during the loop
            // cannot disturb the iteration. finish only asks each activity to close; the entries
            // stay until each one is destroyed.
            for (Activity activity : new ArrayList<>(mActivities)) {
                activity.finish();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mActivities.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Removal goes by equality; an activity that was never added leaves the list as it is.
            mActivities.remove(activity);
        }

        /**
         * Only creation and destruction affect the list, so the other callbacks do nothing.
         */
        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
