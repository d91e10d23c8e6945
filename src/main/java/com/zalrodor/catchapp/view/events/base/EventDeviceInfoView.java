/*
 * Adds a device-info panel to an event card. After inflation it looks up the DeviceInfoView child
 * and aborts inflation if the layout lacks it. Each time content is set up, the base date setup
 * runs first, then the panel is filled from the event's connection info, device type and device
 * id.
 */
package com.zalrodor.catchapp.view.events.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.view.DeviceInfoView;

public abstract class EventDeviceInfoView extends EventView {

    private DeviceInfoView deviceInfoView;

    public EventDeviceInfoView(Context context) {
        super(context);
    }

    public EventDeviceInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventDeviceInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        deviceInfoView = findViewById(R.id.deviceInfoView);

        if (deviceInfoView == null)
            throw new InflateException("View should contain DeviceInfoView with R.id.deviceInfoView!");
    }

    @Override
    public void setupContent() {
        super.setupContent();
        setupDeviceInfoView();
    }

    /**
     * Needs setEvent to have run so getEvent() is non-null, and getConnInfo() must return an
     * object because its device type is read from it.
     */
    protected void setupDeviceInfoView() {
        deviceInfoView.setDeviceInfo(getEvent().getConnInfo(), getEvent().getConnInfo().getDeviceType(), getEvent().getDeviceId());
    }
}
