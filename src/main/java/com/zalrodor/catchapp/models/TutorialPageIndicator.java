/*
 * Builds a row of image indicators, one per tutorial page, and appends them to the given layout in
 * order. One position can be marked selected at a time, and selection swaps each indicator's
 * drawable: the selected one shows one image and all others show another.
 */
package com.zalrodor.catchapp.models;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrodor.catchapp.R;

import java.util.ArrayList;

public class TutorialPageIndicator {
     LinearLayout root;
     ArrayList<Indicator> indicators;

    public TutorialPageIndicator(Context context, LinearLayout root, int count) {
        this.root = root;
        this.indicators = new ArrayList<>();
        // Indicators start out unselected but already show the same drawable as the selected
        // state.
        for (int i = 0; i < count; i++) {
            Indicator ind = new Indicator(context);
            indicators.add(i, ind);
            root.addView(ind.getImage());
        }
    }

    public void SelectPosition(int position) {
        // Negative positions are ignored. Otherwise every indicator is reset and only the one at
        // position is marked, so with 3 pages SelectPosition(1) selects the middle one.
        if (position < 0 || position > indicators.size()) return;

        for (int i = 0; i < indicators.size(); i++) {
            if (i == position) {
                indicators.get(i).setSelected(true);
            } else {
                indicators.get(i).setSelected(false);
            }
        }
    }

    /**
     * Inner class holding one ImageView and its selected flag. It keeps the context so it can load
     * drawables on each change.
     */
    protected class Indicator {
        protected ImageView img;
        protected Context context;
        boolean isSelected = false;

        public Indicator(Context context) {
            this.context = context;
            this.img = new ImageView(context);
            img.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_folder));
        }

        public void setSelected(boolean isSelected) {
            this.isSelected = isSelected;
            if (isSelected) {
                img.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_folder));
            } else {
                img.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_arrow_upward));
            }
        }

        public ImageView getImage() {
            return img;
        }
    }
}
