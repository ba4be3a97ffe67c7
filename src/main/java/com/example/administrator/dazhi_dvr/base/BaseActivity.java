package com.example.administrator.dazhi_dvr.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

/**
 * @功能：基础Activity
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the layout must be set before findView() looks up views, and init(),
        // initEvents() and loadData() all run after the views exist.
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

    protected abstract int setViewId();

    protected abstract void findView();

    protected abstract void init();

    protected abstract void initEvents();

    protected abstract void loadData();
}
