/*
 * First screen for a user with no stored id. It opens LoginActivity for a result and closes itself
 * when login reports success. Leaving with back takes two presses within two seconds; FinishTimer
 * sets and clears the shared isFinish flag that onBackPressed reads.
 */
package com.welrolor.mommedowns.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import com.welrolor.mommedowns.R;

public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);


        findViewById(R.id.btnGotoLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 101 links the result back to onActivityResult below.
                startActivityForResult(new Intent(mContext, LoginActivity.class), 101);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for request 101 closes this screen; any other result keeps it open.
        if(resultCode == RESULT_OK) {
            if(requestCode == 101) {
                finish();
            }
        }
    }

    boolean isFinish = false;
    @Override
    public void onBackPressed() {
        // First back press shows a hint; a second one within two seconds exits
        if (isFinish == false) {
            showToastMessage(R.string.finish_message);
            // The constructor sets isFinish at once, and onFinish clears it after 2000 ms. The 1
            // ms tick interval has no effect because onTick is empty.
            FinishTimer timer = new FinishTimer(2000, 1);
            timer.start();
        } else {
            super.onBackPressed();
        }
    }

    class FinishTimer extends CountDownTimer {

        public FinishTimer(long millisFinished, long interval) {
            super(millisFinished, interval);

            isFinish = true;
        }

        @Override
        public void onTick(long uMillisFinished) {

        }

        @Override
        public void onFinish() {
            isFinish = false;
        }
    }

}
