/*
 * Shows a swipeable series of intro cards, where the selected page drives a PageNavigator and the
 * look of the start button. Creating the screen stores 0 under "first_launch". The start button
 * asks for the storage permissions and opens the main screen once they are granted, either at once
 * or later through onRequestPermissionsResult.
 */
package com.welrolor.mommedowns.ui.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.ui.views.PageNavigator;
import com.welrolor.mommedowns.ui.welcome.CardFragmentPagerAdapter;
import com.welrolor.mommedowns.ui.welcome.ShadowTransformer;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener{

    PageNavigator navigator;
    TextView btnLetsGetStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        navigator = (PageNavigator) findViewById(R.id.navigator);
        btnLetsGetStarted = (TextView) findViewById(R.id.btnLetsGetStarted);

        CardFragmentPagerAdapter pagerAdapter = new CardFragmentPagerAdapter(getSupportFragmentManager(), dpToPixels(2, this));
        ShadowTransformer fragmentCardShadowTransformer = new ShadowTransformer(viewPager, pagerAdapter);
        fragmentCardShadowTransformer.enableScaling(true);

        viewPager.setAdapter(pagerAdapter);
        // The navigator gets one position per card in the adapter.
        navigator.setSize(pagerAdapter.getCount());
        viewPager.setPageTransformer(false, fragmentCardShadowTransformer);
        // Keeps up to three pages on each side of the current one attached, so the scaling
        // transformer has neighbouring cards to draw.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On the page at position 4, the fifth, the button pulses between full size and
                // 1.1 times, scaled about its centre, every 1.5 seconds. The pulse repeats until
                // another page is selected.
                if (position == 4) {
                    ScaleAnimation animate = new ScaleAnimation(
                            1f,
                            1.1f,
                            1f,
                            1.1f,
                            ScaleAnimation.RELATIVE_TO_SELF, .5f,
                            ScaleAnimation.RELATIVE_TO_SELF, .5f);
                    animate.setDuration(1500);
                    animate.setRepeatCount(ScaleAnimation.INFINITE);

                    btnLetsGetStarted.startAnimation(animate);
                    btnLetsGetStarted.setTextColor(getResources().getColor(R.color.nav_sel));
                }else {
                    // Leaving that page stops the pulse and restores the normal title colour.
                    btnLetsGetStarted.clearAnimation();
                    btnLetsGetStarted.setTextColor(getResources().getColor(R.color.welcome_title));
                }

                navigator.setPosition(position);
                // Redraws the navigator so the new position shows.
                navigator.invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnLetsGetStarted).setOnClickListener(this);

        // Written on every creation of this screen, not only the first.
        mConfig.set("first_launch", 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            finish();
        }
        else if (id == R.id.btnLetsGetStarted) {
            // When checkPermissions returns true the main screen opens at once. Otherwise the main
            // screen waits for the result to arrive in onRequestPermissionsResult.
            if (checkPermissions(PERMISSION_STRINGS_STORAGE, true, R.string.title_allow_permission, 201)) {
                showMainActivity();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Starts as true only when at least one result came back.
        boolean hasPermission = grantResults.length > 0;
        // Opens the main screen only if no result is denied. One denial, or the empty result of an
        // interrupted request, shows the permission message instead.
        for (int state: grantResults) {
            if (state != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                break;
            }
        }
        if (hasPermission) {
            showMainActivity();
        }else {
            showMessage(R.string.request_permission);
        }
    }
}
