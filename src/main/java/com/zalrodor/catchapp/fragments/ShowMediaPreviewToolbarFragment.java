/*
 * Toolbar fragment for the media preview screen: its back button forwards to the activity's back
 * handling and SetTitle shows a file name. Both views are null-checked because the layout may lack
 * them, and SetTitle is ignored until onCreateView has found the title view.
 */
package com.zalrodor.catchapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalrodor.catchapp.R;

public class ShowMediaPreviewToolbarFragment extends Fragment {
    View view;
    ImageButton btnBack;
    TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts this fragment into the options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_show_media_preview_toolbar, container, false);
        btnBack = view.findViewById(R.id.btn_menu_back);

        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }
        title = view.findViewById(R.id.fileName);
        return view;
    }

    public void SetTitle(String title) {
        if (this.title != null) {
            this.title.setText(title);
        }
    }
}
