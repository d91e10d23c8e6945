/*
 * Text preference that looks and acts disabled until setEnabledAppearance(true) is called. While
 * in that state, a click does not open the editor but counts taps toward a hidden toast.
 */
package com.zalrodor.catchapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

public class DisabledEditTextPreference extends EditTextPreference {

    public DisabledEditTextPreference(Context context) {
        super(context);
    }

    public DisabledEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisabledEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The preference's own enabled flag and mEnabledAppearance must both be true. The whole
        // bound row, down to every descendant view, is then enabled or disabled to match.
        boolean enable = isEnabled() && mEnabledAppearance;
        enableView(holder.itemView, enable);
    }

    private void enableView(View v, boolean enable) {
        v.setEnabled(enable);
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                enableView(vg.getChildAt(i), enable);
            }
        }
    }

    private boolean mEnabledAppearance = false;

    public void setEnabledAppearance(boolean enabled){
        mEnabledAppearance = enabled;
        // notifyChanged makes the list rebind, so onBindViewHolder applies the new look.
        notifyChanged();
    }

    private static final long EASTER_EGG_TIME = 5000;
    private int clickCount;
    private int MAX = 20;
    private long clickTime;
    /**
     * The first click starts a 5000 ms window; if the 20th click lands inside it, a toast is shown
     * and counting restarts. A click after the window ends resets the count, and the next click
     * starts a fresh window. So 20 clicks within 3 seconds trigger the toast, while 20 clicks
     * spread over 6 seconds do not.
     */
    protected void onClick() {
        if(mEnabledAppearance){
            super.onClick();
        } else {
            if(++clickCount == 1) {
                clickTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() < clickTime + EASTER_EGG_TIME) {
                if (clickCount == MAX) {
                    clickCount = 0;
                    Toast.makeText(getContext(), "Stop clicking plz!", Toast.LENGTH_SHORT).show();
                }
            } else {
                clickCount = 0;
            }
        }
    }
}
