/*
 * Shows the community layout and finishes on the back button; BaseActivity.onCreate runs first, so
 * closeAllScreens can also finish this screen.
 */
package com.welrolor.mommedowns.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.welrolor.mommedowns.R;

/**
 * The Community, coming soon, and a way back.
 */
public class CommunityActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);

        findViewById(R.id.btnBack).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            finish();
        }
    }
}
