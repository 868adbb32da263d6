/*
 * Routes app start-up. With no stored user id it goes straight to StartActivity. Otherwise it
 * shows the splash layout, waits about one second on a background thread, and then opens
 * MainActivity on the UI thread. The isRunning flag lets a back press during the wait cancel that
 * hand-off.
 */
package com.welrolor.mommedowns.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.welrolor.mommedowns.R;

public class SplashActivity extends BaseActivity {
    private static final long DELAY_TIME = 1000;

    private boolean isRunning;
    private long showStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        // mUserId comes from BaseActivity. An empty value sends the user to StartActivity at once,
        // with no delay.
        if(TextUtils.isEmpty(mUserId)) {
            Intent intent = new Intent(this, StartActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

            finish();
        } else {
            startSplash();
        }
    }

    private void startSplash() {
        showStartTime = System.currentTimeMillis();
        isRunning = true;
        Thread startThread = new Thread() {
            @Override
            public void run() {
                try {
                    long currentTime = System.currentTimeMillis();
                    // showStartTime is set just before the thread starts, so costTime is near zero
                    // and the sleep covers the rest of DELAY_TIME; for example, 5 ms elapsed gives
                    // a 995 ms sleep.
                    long costTime = currentTime - showStartTime;
                    if (costTime < DELAY_TIME) {
                        try {
                            Thread.sleep(showStartTime + DELAY_TIME - currentTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    return;
                } finally {
                    // The finally block runs on every path, including the early return. It posts
                    // doFinish so that startActivity and finish run on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doFinish();
                        }
                    });
                }
            }
        };

        startThread.start();
    }

    private void doFinish() {
        // isRunning is false after a back press, so a late doFinish then does nothing.
        if (isRunning) {
            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (isRunning) {
            isRunning = false;
        }
        finish();
    }
}
