/*
 * Base activity that ties each screen to an IApiLogic obtained from DataTransfer for its concrete
 * class. The logic is registered while the activity is started and unregistered once it stops. It
 * also adds readers for intent extras that fall back to a default when the intent, its extras or
 * the key are absent. onCreate must run before getLogic, onStart or onStop use the logic object.
 * Back presses are gated by isSupportClose, which subclasses can override.
 */
package cc.velledex.h5.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cc.velledex.h5.common.DataTransfer;
import cc.velledex.h5.network.util.IApiLogic;

public class BaseActivity extends AppCompatActivity {
    private boolean mIsDestoryed;
    private boolean mIsStopped;
    private IApiLogic mApiLogic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLogic();
    }

    /**
     * The lookup is keyed by the runtime subclass, so each activity type gets its own logic, and
     * the null check keeps a second call from replacing it.
     */
    protected void initLogic() {
        if (mApiLogic == null) {
            mApiLogic = DataTransfer.data().getApiLogic(getClass());
        }
    }

    /**
     * Unchecked cast: the requested type must match what the logic object returns, or a
     * ClassCastException appears where the caller uses the result.
     */
    public <T> T getLogic(Class<T> type) {
        return (T) mApiLogic.logic(type);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsStopped = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop pair up, so the logic holds this activity
        // only between those two callbacks.
        mApiLogic.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mApiLogic.unregister(this);
        mIsStopped = true;
    }

    @Override
    protected void onDestroy() {
        // The flag is set before super so that, on old platforms, isDestroyed already reports true
        // during the rest of teardown.
        mIsDestoryed = true;
        super.onDestroy();
    }

    public void close() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // When a subclass returns false the back press is swallowed entirely and the activity
        // stays open.
        if (isSupportClose()) {
            super.onBackPressed();
        }
    }

    public boolean isSupportClose() {
        return true;
    }

    public void start(Class<? extends Activity> clazz) {
        startActivity(new Intent(getThis(), clazz));
    }

    public void start(Class<? extends Activity> clazz, int requestCode) {
        startActivityForResult(new Intent(getThis(), clazz), requestCode);
    }

    public String getStringExtra(String key) {
        return getStringExtra(key, null);
    }

    /**
     * A key that is missing, holds null, or holds a non-string value all return def.
     */
    public String getStringExtra(String key, String def) {
        if (getIntent() != null && getIntent().getExtras() != null) {
            String value = getIntent().getStringExtra(key);
            if (value != null) {
                return value;
            }
        }
        return def;
    }

    public boolean getBooleanExtra(String key, boolean def) {
        if (getIntent() != null && getIntent().getExtras() != null) {
            return getIntent().getBooleanExtra(key, def);
        }
        return def;
    }

    public boolean getBooleanExtra(String key) {
        return getBooleanExtra(key, false);
    }

    public int getIntExtra(String key, int def) {
        if (getIntent() != null && getIntent().getExtras() != null) {
            return getIntent().getIntExtra(key, def);
        } else {
            return def;
        }
    }

    public Integer getIntegerExtra(String key, Integer def) {
        if (getIntent() == null || getIntent().getExtras() == null) {
            return def;
        }
        if (!getIntent().hasExtra(key)) {
            return def;
        }
        // Two reads with different defaults tell a real stored value from a fallback. A stored
        // -2333 comes back as -2333 both times and is returned. A missing or non-int value yields
        // -2333 and then -23333, so def is returned.
        final int magic_1 = -2333;
        int val1 = getIntent().getIntExtra(key, magic_1);
        final int magic_2 = -23333;
        int val2 = getIntent().getIntExtra(key, magic_2);
        if ((val1 == magic_1) && (val2 == magic_2)) {
            return def;
        }
        return val1;
    }

    public Double getDoubleExtra(String key, Double def) {
        if (getIntent() == null || getIntent().getExtras() == null) {
            return def;
        }
        if (!getIntent().hasExtra(key)) {
            return def;
        }
        // Same two-sentinel check as getIntegerExtra, here with the int sentinels widened to
        // double.
        final int magic_1 = -2333;
        double val1 = getIntent().getDoubleExtra(key, magic_1);
        final int magic_2 = -23333;
        double val2 = getIntent().getDoubleExtra(key, magic_2);
        if ((val1 == magic_1) && (val2 == magic_2)) {
            return def;
        }
        return val1;
    }

    public Long getLongExtra(String key, Long def) {
        if (getIntent() == null || getIntent().getExtras() == null) {
            return def;
        }
        if (!getIntent().hasExtra(key)) {
            return def;
        }
        // Same two-sentinel check, with the int sentinels widened to long.
        final int magic_1 = -2333;
        long val1 = getIntent().getLongExtra(key, magic_1);
        final int magic_2 = -23333;
        long val2 = getIntent().getLongExtra(key, magic_2);
        if ((val1 == magic_1) && (val2 == magic_2)) {
            return def;
        }
        return val1;
    }

    public float getFloatExtra(String key, int def) {
        if (getIntent() != null && getIntent().getExtras() != null) {
            return getIntent().getFloatExtra(key, def);
        } else {
            return def;
        }
    }

    @Override
    public boolean isDestroyed() {
        // The platform isDestroyed exists only from API 17; earlier versions fall back to the flag
        // set in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return super.isDestroyed();
        } else {
            return mIsDestoryed;
        }
    }

    public boolean isStopped() {
        return mIsStopped;
    }

    public BaseActivity getThis() {
        return this;
    }
}
