package com.weldalin.rythmapp.util;

import android.os.Bundle;

/**
 * Base of the screens that set their content themselves: the ad hooks of the editors' base screen
 * without its init template, and a page view logged each time the screen comes to the front.
 */
public class BaseActivity extends com.weldalin.rythmapp.activity.BaseActivity {

    protected String getPageTag() {
        return getClass().getSimpleName();
    }

    protected String getScreenName() {
        return getPageTag();
    }

    @Override
    protected void initState(Bundle savedInstanceState) {
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.logEvent(this, "Page", getScreenName(), getPageTag());
    }
}
