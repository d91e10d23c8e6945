/*
 * List row that normally shows its icon; when checked, it swaps the icon for a check mark and
 * tints the row background.
 */
package com.zalrodor.catchapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.view.base.BaseCheckableItem;

public class CheckableListItem extends BaseCheckableItem
{
    private ImageView icon;
    private ImageView checkmark;

    public CheckableListItem(Context context) {super(context);}
    public CheckableListItem(Context context, AttributeSet attrs) {super(context, attrs);}
    public CheckableListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init() {
        // The layout holding icon and checkmark must already be in place; the checkmark starts out
        // GONE.
        icon = findViewById(R.id.icon);
        checkmark = findViewById(R.id.checkmark);
        checkmark.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden image's space, so the row does not shift when
     * toggled. Unchecking resets the background to transparent.
     */
    public void check(boolean check) {
        if (check) {
            icon.setVisibility(View.INVISIBLE);
            checkmark.setVisibility(View.VISIBLE);
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorOnBackgroundSelector));
        } else {
            icon.setVisibility(View.VISIBLE);
            checkmark.setVisibility(View.INVISIBLE);
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        }
    }
}
