/*
 * Settings row made of an optional icon, title and body, inflated from its own layout and filled
 * from XML attributes. Clicks are handled on the inner root view. Enabling or disabling the row is
 * pushed down to every descendant view.
 */
package com.zalrodor.catchapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.zalrodor.catchapp.R;
import com.google.android.material.textview.MaterialTextView;

public class ClickablePreferenceItem extends LinearLayout {

    MaterialTextView title;
    MaterialTextView body;
    ImageView icon;

    public ClickablePreferenceItem(Context context) {
        super(context);
        prepare(context, null);
    }
    public ClickablePreferenceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepare(context, attrs);
    }
    public ClickablePreferenceItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepare(context, attrs);
    }
    public ClickablePreferenceItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        prepare(context, attrs);
    }

    /**
     * The listener goes on the inner root view, not on this layout. A non-null listener also
     * enables the row; passing null only makes root unclickable and leaves the enabled state as it
     * was.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        findViewById(R.id.root).setOnClickListener(l);
        findViewById(R.id.root).setClickable(l != null);
        if(l != null){
            setEnabled(true);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setEnabledAllChildren(this, enabled);
    }

    /**
     * Recurses into nested groups, so every descendant follows the enabled state, not just the
     * direct children.
     */
    private void setEnabledAllChildren(ViewGroup view, boolean enabled) {
        for (int i = 0; i < view.getChildCount(); i++) {

            View child = view.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setEnabledAllChildren((ViewGroup) child, enabled);
            }
        }
    }

    /**
     * Every constructor calls this. Without attributes the layout is inflated, but icon, title and
     * body are never looked up, so the setters below only invalidate and change nothing visible.
     */
    public void prepare(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_clickable_preference_item, this);

        if(attrs == null) return;
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ClickablePreferenceItem, 0, 0);

        try {
            //ICON
            icon = findViewById(R.id.icon);
            // Styleable indices read here are 2 for the icon resource, 3 for the title, 0 for the
            // body and 1 for enabled. A missing icon reads as 0, which hides the icon.
            setIcon(ta.getResourceId(2, 0));

            //TITLE
            title = findViewById(R.id.title);
            setTitle(ta.getString(3));

            //BODY
            body = findViewById(R.id.body);
            setBody(ta.getString(0));

            // Defaults to false, so a row without the attribute starts disabled until
            // setOnClickListener gets a non-null listener or setEnabled(true) is called.
            setEnabled(ta.getBoolean(1, false));

        } catch (Exception e){} finally {
            // Recycled in finally, so the TypedArray is released even when reading throws; an
            // exception skips the fields not yet set.
            ta.recycle();
        }
    }

    /**
     * A null value hides the title; any other value, including an empty string, shows it.
     */
    public void setTitle(String val){
        if(title != null) {
            if(val != null) {
                title.setVisibility(View.VISIBLE);
                title.setText(val);
            } else {
                title.setVisibility(View.GONE);
            }
        }
        invalidate();
        requestLayout();
    }

    public void setBody(String val){
        if(body != null) {
            if(val != null) {
                body.setVisibility(View.VISIBLE);
                body.setText(val);
            } else {
                body.setVisibility(View.GONE);
            }
        }
        invalidate();
        requestLayout();
    }

    /**
     * Zero hides the icon. A non-zero id sets the image but does not make a hidden icon visible
     * again.
     */
    public void setIcon(int val){
        if(icon != null) {
            if(val != 0) {
                icon.setImageResource(val);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
        invalidate();
        requestLayout();
    }
}
