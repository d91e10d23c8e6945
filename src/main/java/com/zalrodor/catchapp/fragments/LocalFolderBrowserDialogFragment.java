/*
 * Dialog that lets the user pick a local folder: it hosts a LocalFilesFragment with multiselect
 * off and shows a Select button only while the child reports an opened URI. Select runs the
 * handler given to SetHandler and then dismisses, and that handler can read the choice through
 * GetSelectedUri or GetReadablePath.
 */
package com.zalrodor.catchapp.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.LocalFilesMultiselectBehavior;
import com.zalrodor.catchapp.tools.Utils;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public class LocalFolderBrowserDialogFragment extends DialogFragment {
    private MaterialButton selectBtn;
    private LocalFilesFragment fragment;
    private View.OnClickListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_folder_browser_dialog, container, false);
        fragment = new LocalFilesFragment(LocalFilesMultiselectBehavior.DISABLED);
        fragment.setParentDialog(this);
        fragment.setOnOnOpenedUriChangedListener(new LocalFilesFragment.IOnOpenedUriChanged() {
            @Override
            public void onOpenedUriChanged(Uri newUri) {
                if (selectBtn != null) {
                    // A null URI, meaning nothing is open, hides the button.
                    selectBtn.setVisibility(newUri == null ? View.GONE : View.VISIBLE);
                }
            }
        });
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

        selectBtn = view.findViewById(R.id.btnSelect);
        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SetHandler must have been given a non-null listener before this click.
                listener.onClick(v);
                dismiss();
            }
        });

        AutoTransition transition = new AutoTransition();
        transition.setDuration(100);
        // A 100 ms automatic transition plays when the dialog leaves.
        setExitTransition(transition);

        return view;
    }

    public Uri GetSelectedUri() {
        // Null when the child has no opened file.
        if(fragment.GetLastOpenedFile() == null) {
            return null;
        }
        return fragment.GetLastOpenedFile().getUri();
    }

    public String GetReadablePath() {
        // Without a context this returns an empty string, while a missing child, opened file or
        // URI gives null, so callers must handle both.
        if (getContext() == null) {
            return "";
        }

        if (fragment == null) {
            return null;
        }
        if(fragment.GetLastOpenedFile() == null) {
            return null;
        }
        if (fragment.GetLastOpenedFile().getUri() == null) {
            return null;
        }
        return Utils.FileSystem.GetReadablePathFromUri(getContext(), fragment.GetLastOpenedFile().getUri(), true);
    }

    public void SetHandler(@Nullable View.OnClickListener listener) {
        this.listener = listener;
    }
}
