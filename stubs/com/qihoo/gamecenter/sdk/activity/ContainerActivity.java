// Stand-in for the SDK's ContainerActivity, whose screens (sign-in, the Sina Weibo bind page) are not
// rebuilt. With function_code 2071 it requests weibo_bind_url, as the bind page does once the player
// has bound the account, hands the reply to the callback registered under callback_id, and finishes.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.CallbackRegistry;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.login.plugin.net.HttpHelper;

public class ContainerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent.getIntExtra("function_code", 0) != 2071) {
            finish();
            return;
        }
        final IDispatcherCallback callback = CallbackRegistry.remove(intent.getIntExtra("callback_id", 0));
        new Thread(() -> {
            final String reply = HttpHelper.request(this, intent.getStringExtra("weibo_bind_url"), null);
            runOnUiThread(() -> {
                callback.onFinished(reply);
                finish();
            });
        }).start();
    }
}
