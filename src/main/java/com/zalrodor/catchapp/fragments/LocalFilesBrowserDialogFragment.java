/*
 * Dialog hosting a LocalFilesFragment that shows files, passing it a target device and a SaveTo
 * destination set by the caller. SetTargetDeviceAndSaveTo must run before the view is created,
 * since onCreateView hands both to the child. Both are also written to the saved state and read
 * back in onCreate.
 */
package com.zalrodor.catchapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.LocalFilesMultiselectBehavior;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.connectionlib.enums.BrowseCategoryType;
import com.zalrodor.connectionlib.models.SaveTo;
import com.google.android.material.appbar.MaterialToolbar;

public class LocalFilesBrowserDialogFragment extends DialogFragment {
    private LocalFilesFragment fragment;
    private SaveTo saveTo;
    private NetworkDevice targetDevice;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system recreates, for example after a rotation, gets its target back here.
        if (savedInstanceState != null) {
            targetDevice = savedInstanceState.getParcelable("targetDevice");
            String[] paths = savedInstanceState.getStringArray("saveTo");
            // Indexes 0 to 3 follow the order onSaveInstanceState writes: path, category path,
            // formatted path, parent formatted path.
            saveTo = new SaveTo(paths[0], paths[1], paths[2], paths[3], (BrowseCategoryType) savedInstanceState.getSerializable("saveToType"));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("targetDevice", targetDevice);
        // Requires saveTo to be set; the four paths are stored in the order onCreate reads them
        // back.
        outState.putStringArray("saveTo", new String[]{saveTo.getPath(), saveTo.getCategoryPath(), saveTo.getFormattedPath(), saveTo.getParentFormattedPath()});
        outState.putSerializable("saveToType", saveTo.getType());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_file_browser_dialog, container, false);
        // A new child is built on every view creation, so its state comes only from the fields
        // handed to it below.
        fragment = new LocalFilesFragment(LocalFilesMultiselectBehavior.DISABLED_FOR_ROOT);
        fragment.setParentDialog(this);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isShowFiles", true);
        fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();

        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Passes whatever was set before creation; a later SetTargetDeviceAndSaveTo call does not
        // reach this child.
        fragment.setTargetDeviceAndSaveTo(targetDevice, saveTo);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the child's listing each time the dialog returns to the foreground.
        fragment.onRefresh();
    }

    public void SetTargetDeviceAndSaveTo(@Nullable NetworkDevice newDevice, @NonNull SaveTo newSaveTo)
    {
        targetDevice = newDevice;
        saveTo = newSaveTo;
    }
}
