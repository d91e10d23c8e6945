/*
 * Card showing a remote device's name, its address as host and port joined by a colon, and an icon
 * for its platform, tinted with a color given as a string. The child views are looked up in
 * onFinishInflate, so the view must come from XML inflation before setDeviceInfo is called.
 */
package com.zalrodor.catchapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.connectionlib.enums.DeviceType;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

public class DeviceInfoView extends FrameLayout {
    private Context context;
    private ImageView icon;
    private TextView devName;
    private TextView devInfo;

    private ConnDeviceInfo connDeviceInfo;
    private DeviceType deviceType;

    public DeviceInfoView(Context context) {
        super(context);
        this.context = context;
    }

    public DeviceInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public DeviceInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Stores the device info and type, fills the two text views and picks the icon drawable by
     * name at runtime through getIdentifier.
     */
    public void setDeviceInfo(ConnDeviceInfo connDeviceInfo, DeviceType devType, String catchColor) {
        this.connDeviceInfo = connDeviceInfo;
        deviceType = devType;
        devName.setText(connDeviceInfo.getName());
        devInfo.setText(connDeviceInfo.getIp() + ":" + connDeviceInfo.getPort());

        // The Android icon is the default, so any device type not matched in the switch keeps it.
        int resource = getResources().getIdentifier("ic_android" , "drawable", context.getPackageName());
        switch (deviceType) {
            case eUnknownDevType:
                resource = getResources().getIdentifier("ic_android" , "drawable", context.getPackageName());
                break;
            case eWindowsDevType:
                resource = getResources().getIdentifier("ic_desktop_win" , "drawable", context.getPackageName());
                break;
            case eMACDevType:
                resource = getResources().getIdentifier("ic_desktop_mac" , "drawable", context.getPackageName());
                break;
            case eAndroidDevType:
                resource = getResources().getIdentifier("ic_android" , "drawable", context.getPackageName());
                break;
            case eIOSDevType:
                resource = getResources().getIdentifier("ic_ios" , "drawable", context.getPackageName());
                break;
        }
        icon.setImageResource(resource);
        // Tinting is applied after the image is set, with catchColor passed to Utils exactly as
        // given.
        Utils.SetCatchColorFromString(icon, catchColor);
        invalidate();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        icon = findViewById(R.id.icon);
        devName = findViewById(R.id.deviceName);
        devInfo = findViewById(R.id.deviceInfo);
    }
}
