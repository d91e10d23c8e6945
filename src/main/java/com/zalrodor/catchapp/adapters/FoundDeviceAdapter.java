/*
 * Shows each discovered network device as a recycled list row with a platform icon, a favorite
 * star, the device name and IP address, and a highlight background. Tapping the star flips the
 * device's trust group between KNOWN and FAVORITE and swaps the star icon in place. Tapping the
 * row passes the device to the listener registered through SubscribeOnChecked. That listener must
 * be registered before any row is tapped, because the click handler calls it without a null check.
 * Highlighting is driven by a list of device ids: addToHighlight and removeFromHighlight change
 * the list and trigger a redraw, and getView checks it for each row.
 */
package com.zalrodor.catchapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.DeviceTrustGroup;
import com.zalrodor.catchapp.interfaces.IFoundDeviceClickedListener;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class FoundDeviceAdapter extends ArrayAdapter<NetworkDevice> {
    private LayoutInflater inflater;
    private int listViewItemResourceId;
    /**
     * Ids of the devices whose rows get the highlight color; addToHighlight keeps the list free of
     * duplicates.
     */
    private List<String> highlightedDeviceIds = new ArrayList<>();
    private IFoundDeviceClickedListener listener;
    private Context context;

    public FoundDeviceAdapter(Context context, int textViewResourceId, ArrayList<NetworkDevice> array) {
        super(context, textViewResourceId, array);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout id handed to super is kept so getView can inflate new rows from it.
        this.listViewItemResourceId = textViewResourceId;
        this.context = context;
    }

    /**
     * Sets the highlight background, then runs a 300 ms animation toward full opacity whose end
     * action does nothing.
     */
    public void blink(View view) {
        view.setBackgroundColor(view.getResources().getColor(R.color.colorOnBackgroundSelector));

        view.animate().setDuration(300L).alpha(1f).withEndAction(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a newly inflated row does the findViewById lookups; the ViewHolder stored in the
        // tag lets a recycled row skip them.
        if (convertView == null) {
            convertView = inflater.inflate(listViewItemResourceId, null);

            holder = new ViewHolder();
            holder.server = convertView.findViewById(R.id.txtView);
            holder.root = convertView.findViewById(R.id.root);
            holder.ipAddress = convertView.findViewById(R.id.txtIpAddress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final NetworkDevice device = getItem(position);

        // A null item returns the row as it is, so a recycled row keeps whatever it showed before.
        if (device == null)
            return convertView;

        final ImageView ico = convertView.findViewById(R.id.imageView);
        // Defaults to the Android icon; unknown devices share it, and any device type the switch
        // does not list keeps it too.
        int resId = context.getResources().getIdentifier("ic_android", "drawable", context.getPackageName());

        switch (device.getConnDeviceInfo().getDeviceType()) {
            case eUnknownDevType:
            case eAndroidDevType:
                resId = context.getResources().getIdentifier("ic_android", "drawable", context.getPackageName());
                break;
            case eWindowsDevType:
                resId = context.getResources().getIdentifier("ic_desktop_win", "drawable", context.getPackageName());
                break;
            case eIOSDevType:
                resId = context.getResources().getIdentifier("ic_ios", "drawable", context.getPackageName());
                break;
            case eMACDevType:
                resId = context.getResources().getIdentifier("ic_desktop_mac", "drawable", context.getPackageName());
                break;
        }
        ico.setImageResource(resId);



        // The star is set from the current state on every bind, because a recycled row still
        // carries the previous device's icon.
        final ImageView icoFavorite = (ImageView) convertView.findViewById(R.id.icoFavorite);
        if (device.isFavorite()) {
            int favoriteResId = context.getResources().getIdentifier("ic_favorite_checked",
                    "drawable", context.getPackageName());
            icoFavorite.setImageResource(favoriteResId);
        } else {
            int favoriteResId = context.getResources().getIdentifier("ic_favorite", "drawable",
                    context.getPackageName());
            icoFavorite.setImageResource(favoriteResId);
        }

        // The toggle updates the icon directly rather than redrawing the list: a favorite goes
        // back to KNOWN with the empty star, and anything else becomes FAVORITE with the checked
        // star.
        icoFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device.isFavorite()) {
                    int favoriteResId = context.getResources().getIdentifier("ic_favorite",
                            "drawable", context.getPackageName());
                    icoFavorite.setImageResource(favoriteResId);
                    device.setTrustGroup(DeviceTrustGroup.KNOWN);
                } else {
                    int favoriteCheckResId = context.getResources().getIdentifier("ic_favorite_checked",
                            "drawable", context.getPackageName());
                    icoFavorite.setImageResource(favoriteCheckResId);
                    device.setTrustGroup(DeviceTrustGroup.FAVORITE);
                }
            }
        });


        // Runs after setImageResource so that Utils works on the icon that was just chosen,
        // passing the device id string.
        Utils.SetCatchColorFromString(ico, device.getDeviceId());
        // A new handler is installed on each bind, so it always holds the device now shown in this
        // row, not the one a recycled row showed before.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.OnDeviceClicked(device);
            }
        });

        holder.server.setText(device.getDeviceName());
        holder.ipAddress.setText(device.getConnDeviceInfo().getIp());

        // The else branch clears the background, so a recycled row that was highlighted does not
        // keep the color.
        if (isDeviceHighlighted(device.getDeviceId())) {
            blink(convertView);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void SubscribeOnChecked(IFoundDeviceClickedListener foundDeviceClickedListener) {
        listener = foundDeviceClickedListener;
    }

    public void addToHighlight(String deviceId) {
        // The contains check skips duplicates and avoids an extra redraw when the id is already
        // highlighted.
        if (!highlightedDeviceIds.contains(deviceId)) {
            highlightedDeviceIds.add(deviceId);
            notifyDataSetChanged();
        }
    }

    public void removeFromHighlight(String deviceId) {
        // List.remove returns true only when the id was present, so the list is redrawn only when
        // something changed.
        if (highlightedDeviceIds.remove(deviceId)) {
            notifyDataSetChanged();
        }
    }

    public boolean isDeviceHighlighted(String deviceId) {
        // Linear scan with equals; a null argument returns false, since a stored id never equals
        // null.
        for (String id : highlightedDeviceIds) {
            if (id.equals(deviceId))
                return true;
        }
        return false;
    }

    private static class ViewHolder {
        TextView server;
        TextView ipAddress;
        RelativeLayout root;
    }

    /**
     * Matches by device id rather than by object, so a different NetworkDevice instance with the
     * same id counts as contained; null items are skipped.
     */
    public boolean contains(NetworkDevice device) {
        for (int i = 0; i < getCount(); i++) {
            NetworkDevice networkDevice = getItem(i);
            if (networkDevice != null && networkDevice.getDeviceId().equals(device.getDeviceId())) {
                return true;
            }
        }
        return false;
    }
}
