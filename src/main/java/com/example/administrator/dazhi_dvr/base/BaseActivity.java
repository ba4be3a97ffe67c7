/*
 * Base activity that fixes the setup order for every screen. onCreate sets the layout from
 * setViewId and makes the status bar translucent. It then calls findView, init, initEvents and
 * loadData in that order, so init and later steps can use the views found first. Timers handed out
 * by newTimer are kept in a list and all cancelled in onDestroy.
 */
package com.example.administrator.dazhi_dvr.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @功能：基础Activity
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** Every Timer made by newTimer(); onDestroy cancels them, so none outlives the screen. */
    private final List<Timer> timers = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findView runs, or findViewById finds no views.
        setContentView(setViewId());
        /**
         * 状态栏沉浸式
         */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        findView();
        init();

        initEvents();

        loadData();
    }

    /** A Timer whose tasks stop when this screen is destroyed. */
    protected Timer newTimer() {
        Timer timer = new Timer();
        timers.add(timer);
        return timer;
    }

    @Override
    protected void onDestroy() {
        // The copy-on-write list lets timer tasks on other threads call newTimer while this loop
        // runs, without a ConcurrentModificationException.
        for (Timer timer : timers) {
            timer.cancel();
        }
        super.onDestroy();
    }

    protected abstract int setViewId();

    protected abstract void findView();

    protected abstract void init();

    protected abstract void initEvents();

    protected abstract void loadData();
}
