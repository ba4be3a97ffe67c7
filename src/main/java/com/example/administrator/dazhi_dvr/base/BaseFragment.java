/*
 * Inflates the layout id a subclass supplies, then runs the subclass's setup hooks on the new root
 * view in a fixed order. removeCheck is a helper for subclasses that keep row check marks in two
 * maps keyed by position.
 */
package com.example.administrator.dazhi_dvr.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * @功能：基础Fragment (BaseActivity's twin: the layout from setViewId(), then findView(root),
 * init(), initEvents(), loadData())
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to container, because the fragment manager
        // adds the returned view itself.
        View view = inflater.inflate(setViewId(), container, false);

        // findView runs first so that init, initEvents and loadData can use the fields it sets
        // from the root view.
        findView(view);
        init();

        initEvents();

        loadData();
        return view;
    }

    /** The row at position is gone: its check goes, and those of the rows below move up a place. */
    protected static void removeCheck(Map<Integer, Integer> selectMap, Map<Integer, Boolean> stateMap, int position) {
        // The copy is needed because selectMap is cleared and refilled below, so the loop must
        // read the old keys from the copy. Example: checks at 1, 3 and 5 with position 3 leave
        // checks at 1 and 4, each mapped to itself and marked true in stateMap.
        Map<Integer, Integer> checked = new HashMap<>(selectMap);
        selectMap.clear();
        stateMap.clear();
        for (int checkedPosition : checked.keySet()) {
            if (checkedPosition != position) {
                int newPosition = checkedPosition > position ? checkedPosition - 1 : checkedPosition;
                selectMap.put(newPosition, newPosition);
                stateMap.put(newPosition, true);
            }
        }
    }

    protected abstract int setViewId();

    protected abstract void findView(View view);

    protected abstract void init();

    protected abstract void initEvents();

    protected abstract void loadData();
}
