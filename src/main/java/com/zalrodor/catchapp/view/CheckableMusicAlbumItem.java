/*
 * Album row that normally shows its cover art; when checked, it swaps the cover for a check mark
 * and tints the background.
 */
package com.zalrodor.catchapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.view.base.BaseCheckableItem;

public class CheckableMusicAlbumItem extends BaseCheckableItem
{
    private ImageView albumCover;
    private ImageView checkmark;

    public CheckableMusicAlbumItem(Context context) {super(context);}
    public CheckableMusicAlbumItem(Context context, AttributeSet attrs) {super(context, attrs);}
    public CheckableMusicAlbumItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init() {
        // The cover and checkmark views must already be inflated; the checkmark starts out GONE,
        // so the row first appears unchecked.
        albumCover = findViewById(R.id.albumCover);
        checkmark = findViewById(R.id.checkmark);
        checkmark.setVisibility(View.GONE);
    }

    /**
     * Hiding with INVISIBLE keeps the hidden image's space, so toggling does not move the layout.
     * Unchecking restores a transparent background.
     */
    public void check(boolean check) {
        if (check) {
            albumCover.setVisibility(View.INVISIBLE);
            checkmark.setVisibility(View.VISIBLE);
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorOnBackgroundSelector));
        } else {
            albumCover.setVisibility(View.VISIBLE);
            checkmark.setVisibility(View.INVISIBLE);
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        }
    }
}
