/*
 * Shows one permission row: an inflated layout holding a preference item, an allow-access button
 * and a checkmark, with only one of the last two visible. Title and body come from XML attributes
 * at construction or from the setters later. The owner calls setup to supply the permission check
 * and the request action, then calls refreshPermissionState whenever the state may have changed.
 * Each button tap also triggers a refresh.
 */
package com.zalrodor.catchapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrodor.catchapp.R;
import com.google.android.material.button.MaterialButton;

public class PermissionItemView extends LinearLayout {

    /**
     * Queried on every refresh, and the answer is kept in hasPermission.
     */
    public interface ICheckPermission {
        boolean hasPermission();
    }
    private ClickablePreferenceItem item;
    private MaterialButton allowAccessBtn;
    private ImageView checkmark;

    private boolean hasPermission;

    private ICheckPermission checkPermissionListener;

    public PermissionItemView(Context context) {
        super(context);
        prepare(context, null);
    }

    public PermissionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepare(context, attrs);
    }

    public PermissionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepare(context, attrs);
    }

    public PermissionItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        prepare(context, attrs);
    }

    /**
     * Inflates the shared layout into this view. Title and body come only from XML attributes.
     * Without attributes, the method stops after looking up the child views, before reading the
     * styleable.
     */
    private void prepare(Context context, AttributeSet attrs) {

        // Passing this view as the root attaches the layout's children to this LinearLayout, so
        // the findViewById calls below can reach them.
        inflate(context, R.layout.view_permission_item, this);

        item = findViewById(R.id.item);
        allowAccessBtn = findViewById(R.id.allowAccessBtn);
        checkmark = findViewById(R.id.checkmark);

        if (attrs == null) {
            return;
        }

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PermissionItemView, 0, 0);
        try {
            // styleable indices: 2 = title, 0 = body
            item.setTitle(a.getString(2));
            item.setBody(a.getString(0));
        } catch (Exception e) {
            Log.i("!!!!!!!!!!", "e: "+e.getMessage());
        } finally {
            a.recycle();
        }
        // This is reached only when attributes were given. The row's own click handling is removed
        // so taps on it do nothing, and access is requested through the button instead.
        item.findViewById(R.id.root).setOnClickListener(null);
        item.findViewById(R.id.root).setClickable(false);

    }

    public void setTitle(String title) {
        item.setTitle(title);
    }

    public void setBody(String body) {
        item.setBody(body);
    }

    public void setIcon(int id) {
        item.setIcon(id);
    }

    /**
     * Must be called before refreshPermissionState(), which reads checkPermissionListener. Each
     * button tap runs requestAccess and then re-checks the permission, so the button and checkmark
     * swap as soon as the check passes.
     */
    public void setup(ICheckPermission listener, Runnable requestAccess) {
        this.checkPermissionListener = listener;
        allowAccessBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs right after requestAccess returns. If the permission is not
                // granted by then, the row stays unchanged until refreshPermissionState is called
                // again.
                requestAccess.run();
                refreshPermissionState();
            }
        });
    }

    /**
     * Stores the listener's answer in hasPermission. On true it shows the checkmark and hides the
     * button with GONE, so the button takes no space; on false it does the reverse.
     */
    public void refreshPermissionState() {
        if (hasPermission = checkPermissionListener.hasPermission()) {
            allowAccessBtn.setVisibility(View.GONE);
            checkmark.setVisibility(View.VISIBLE);
        }
        else {
            allowAccessBtn.setVisibility(View.VISIBLE);
            checkmark.setVisibility(View.GONE);
        }
    }
}
