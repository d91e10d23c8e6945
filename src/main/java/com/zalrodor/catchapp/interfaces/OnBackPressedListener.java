package com.zalrodor.catchapp.interfaces;

/**
 * Lets a fragment handle back presses forwarded to it by its hosting activity.
 */
public interface OnBackPressedListener {
    /**
     * Called when the hosting activity's back button is pressed.
     */
    void onBackPressed();
}
