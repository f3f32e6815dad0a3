/*
 * Test launcher screen whose buttons either open the web container activity or clear web cache
 * through WebUtil. It also turns a result for request code 1201 into a success or failure toast.
 */
package cc.velledex.h5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import cc.velledex.h5.activity.H5Activity;
import cc.velledex.h5.activity.UIActivity;
import cc.velledex.h5.util.WebUtil;

public class MainActivity extends UIActivity {
    private static final String TAG = "MainActivity";

    Button vStart;
    Button vClear;
    Button vSilentLiveness;//静默活检

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initView();
    }

    /**
     * Views are looked up only after setContentView in onCreate; before that findViewById returns
     * null and the setOnClickListener calls below would throw.
     */
    private void initView() {
        vStart = findViewById(R.id.Start);
        vClear = findViewById(R.id.Clear);
        vSilentLiveness = findViewById(R.id.SilentLiveness);
        vStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H5Activity.start(getThis());
            }
        });
        vClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebUtil.clearCache(getThis());
            }
        });
        vSilentLiveness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1201 produces a toast, and other request codes are ignored here. Any result
        // code other than RESULT_OK, including a plain cancel, is reported as failure.
        if (requestCode == 1201) {
            if (resultCode == Activity.RESULT_OK) {
                showToast("OK");
            } else {
                showToast("失败");
            }
        }
    }
}
