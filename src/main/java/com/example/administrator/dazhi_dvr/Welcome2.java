/*
 * Splash screen that waits 1.5 seconds, then opens MainActivity with a slide-in animation and
 * closes itself.
 */
package com.example.administrator.dazhi_dvr;

import android.content.Intent;

import com.example.administrator.dazhi_dvr.base.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 功  能：启动页面2
 */

public class Welcome2 extends BaseActivity {

    private Timer timer;

    @Override
    protected int setViewId() {
        return R.layout.welcome2;
    }

    @Override
    protected void findView() {

    }

    @Override
    protected void init() {

        // The timer comes from newTimer so that onDestroy cancels it; if the user leaves within
        // 1500 ms, MainActivity is never opened.
        timer=newTimer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent intent=new Intent(Welcome2.this,MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                finish();
                // Cancelling ends the timer's thread once this one-shot task has run.
                timer.cancel();
            }
        },1500);
    }

    @Override
    protected void initEvents() {//总是被调用

    }

    @Override
    protected void loadData() {

    }
    
}
