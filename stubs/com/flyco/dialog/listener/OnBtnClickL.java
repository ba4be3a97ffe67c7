package com.flyco.dialog.listener;

/**
 * Stand-in for FlycoDialog's OnBtnClickL (com.flyco.dialog, not served by any registry here):
 * the click listener of one NormalDialog button.
 */
public interface OnBtnClickL {
    void onBtnClick();
}
