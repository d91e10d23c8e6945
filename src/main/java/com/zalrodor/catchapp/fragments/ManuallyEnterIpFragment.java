/*
 * Asks for a device's IPv4 address and port in a bottom sheet and starts discovery of that device.
 * Both fields are checked while the user types: the address against a pattern that accepts
 * incomplete input, and the port through CoreUtils.validatePort. The OK button checks the address
 * against a full four-octet pattern and checks the port again. It then logs an analytics event,
 * dismisses the sheet and calls DiscoverDevice on the owning activity after 300 ms. If no
 * DiscoverDevicesActivity is known, OK only shows a failure toast.
 */
package com.zalrodor.catchapp.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.DiscoverDevicesActivity;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.tools.KeyboardUtil;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

public class ManuallyEnterIpFragment extends BottomSheetDialogFragment {
    View view;

    private DiscoverDevicesActivity activity;
    /**
     * No-argument constructor, which the framework uses to recreate the fragment. It adopts the
     * current activity only if that activity is a DiscoverDevicesActivity; otherwise activity
     * stays null.
     */
    public ManuallyEnterIpFragment(){
        super();
        if(CatchApplication.getCurrentActivity() instanceof DiscoverDevicesActivity)
            activity = (DiscoverDevicesActivity) CatchApplication.getCurrentActivity();
    }
    public ManuallyEnterIpFragment(DiscoverDevicesActivity activity){
        super();
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_enter_ip, container, false);

        if(activity != null)
            new KeyboardUtil(activity, view);

        TextInputLayout inputIpLayout = view.findViewById(R.id.inputIpLayout);
        TextInputEditText inputIp = view.findViewById(R.id.inputIp);
        inputIp.addTextChangedListener(new TextWatcher() {
            // Accepts prefixes of an address. "192.168." matches (up to three octets each followed
            // by a dot, then an optional last octet), but "1.2.3.4.5" does not. Three-digit octets
            // may start with 0 or 1, so "010" is fine, but "01" matches no alternative and is
            // flagged until a third digit is typed.
            final Pattern PARTIAl_IP_ADDRESS = Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){0,3}((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])){0,1}$");
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptiness is checked first because the partial pattern also matches an empty
                // string.
                if (s.toString().isEmpty()){
                    inputIpLayout.setError(getString(R.string.err_cant_be_empty));
                }
                else if (!PARTIAl_IP_ADDRESS.matcher(s).matches()) {
                    inputIpLayout.setError(getString(R.string.err_invalid_ip_address));
                }else{
                    inputIpLayout.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        TextInputLayout inputPortLayout = view.findViewById(R.id.inputPortLayout);
        TextInputEditText inputPort = view.findViewById(R.id.inputPort);
        // Prefilled with the port stored in Settings.
        inputPort.setText(String.valueOf(Settings.getPort(getContext())));
        inputPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Null text is validated as "0". A null result from validatePort clears the error;
                // any message becomes the error.
                if(inputPort.getText() == null) {
                    inputPortLayout.setError(CoreUtils.validatePort(getContext(),"0"));
                } else {
                    String errMsg = CoreUtils.validatePort(getContext(),inputPort.getText().toString());
                    inputPortLayout.setError(errMsg);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        MaterialButton cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        MaterialButton okButton = view.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {


            final Pattern FULL_IP_ADDRESS = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
            @Override
            public void onClick(View view) {
                if (activity == null){
                    Toast.makeText(getContext(), getString(R.string.err_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.v("FindDeviceActivity", "Trying to discover: "+inputIp.getText()+":"+inputPort.getText());
                // Both fields are checked before returning, so address and port errors can show at
                // the same time.
                boolean isError = false;
                if (inputIp.getText() == null || !FULL_IP_ADDRESS.matcher(inputIp.getText()).matches()){
                    inputIpLayout.setError(getString(R.string.err_invalid_ip_address));
                    isError = true;
                }
                if(inputPort.getText() == null) {
                    inputPortLayout.setError(CoreUtils.validatePort(getContext(),"0"));
                    isError = true;
                }
                else{
                    String errMsg = CoreUtils.validatePort(getContext(),inputPort.getText().toString());
                    inputPortLayout.setError(errMsg);
                    // A port error is combined with any address error found above.
                    isError = errMsg!=null || isError;
                }
                Log.i("!!!!!!!!!!", "isError: " + isError);
                if(isError){
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putString(AnalyticsHelper.KEY_DISCOVERY_TYPE, AnalyticsHelper.VALUE_TCP);
                // Records a TCP discovery, with the source set to browse or transfer depending on
                // the activity's mode.
                bundle.putString(AnalyticsHelper.KEY_SOURCE, activity.isBrowse() ? AnalyticsHelper.VALUE_BROWSE : AnalyticsHelper.VALUE_TRANSFER);

                CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_FIND_DEVICE, bundle);

                // Created on the UI thread inside onClick, so the delayed runnable runs on the
                // main looper.
                Handler handler = new Handler();
                // The port is parsed now, but the address text is read only when the runnable
                // fires, after the sheet has been dismissed.
                int port = Integer.parseInt(inputPort.getText().toString());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.DiscoverDevice(inputIp.getText().toString(), port);
                    }
                }, 300);
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view's parent is the sheet container. Forcing it to expanded shows the whole form
        // instead of stopping at the peek height.
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View)view.getParent());
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
