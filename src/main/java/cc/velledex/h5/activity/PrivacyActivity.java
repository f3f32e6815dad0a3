/*
 * Entry gate that shows a privacy policy page until the user agrees, then stores a "privacy"
 * preference flag so later launches go straight to H5Activity. Agreeing turns on JCollectionAuth
 * and forwards the incoming params extra. Declining finishes the activity and exits the process.
 */
package cc.velledex.h5.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import cc.velledex.h5.R;
import cc.velledex.h5.util.PreferencesUtil;

import cn.jiguang.api.utils.JCollectionAuth;

public class PrivacyActivity extends Activity {
    private static final String url = "https://jverification.jiguang.cn/scripts/jdemo_privacy_v5.html";

    public static void start(Context context) {
        context.startActivity(new Intent(context, PrivacyActivity.class));
    }

    public static void start(Context context, String params) {
        Intent intent = new Intent(context, PrivacyActivity.class);
        intent.putExtra("params", params);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag defaults to false, so a fresh install always shows the policy page.
        boolean privacy = PreferencesUtil.getBoolean("privacy", false);
        if (privacy) {
            start();
        } else {
            setContentView(R.layout.d_activity_web_view);
            WebView vWeb = findViewById(R.id.webview);
            final View vBtnOne = findViewById(R.id.btn_one);
            //不同意需要退出程序
            vBtnOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    // System.exit stops the whole process, so no other activity in the task comes
                    // back after the refusal.
                    System.exit(0);
                }
            });
            final View vBtnTwo = findViewById(R.id.btn_two);
            vBtnTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //用户同意则正常进行
                    PreferencesUtil.putBoolean("privacy", true);
                    // The flag is saved before leaving, so the next launch takes the first branch
                    // and skips the page.
                    start();
                }
            });
            vWeb.loadUrl(url);
        }

    }

    private void start() {
        //开启数据传输，推广分析的准确率
        JCollectionAuth.setAuth(this, true);
        // The params extra received here, possibly null, is passed on unchanged to H5Activity.
        H5Activity.start(this, getIntent().getStringExtra("params"));
        // Finishing removes the gate from the back stack, so pressing back in H5Activity does not
        // return here.
        finish();
    }

    private void init() {
    }

}
