package com.example.administrator.dazhi_dvr.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * @功能：基础Fragment (BaseActivity's twin: the layout from setViewId(), then findView(root),
 * init(), initEvents(), loadData())
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(setViewId(), container, false);

        findView(view);
        init();

        initEvents();

        loadData();
        return view;
    }

    protected abstract int setViewId();

    protected abstract void findView(View view);

    protected abstract void init();

    protected abstract void initEvents();

    protected abstract void loadData();
}
