/*
 * Grid cell view that shows a thumbnail with overlays for a checked state and a play icon. init
 * binds the child views and hides the overlays. check shows or hides the check mark together with
 * the selector layer.
 */
package com.zalrodor.catchapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.view.base.BaseCheckableItem;

public class CheckableGridItem extends BaseCheckableItem
{
    ImageView checkMark;
    View selector;
    GridImageView thumbnail;
    ImageView playIco;
    private static final long ANIM_SHOW_DURATION = 100;
    private static final long ANIM_HIDE_DURATION = 50;

    public CheckableGridItem(Context context) {super(context);}
    public CheckableGridItem(Context context, AttributeSet attrs) {super(context, attrs);}
    public CheckableGridItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        // The overlays start out GONE, so a freshly bound cell looks unchecked and has no play
        // icon until the caller sets them.
        thumbnail = findViewById(R.id.thumbnail);
        checkMark = findViewById(R.id.checkMark);
        checkMark.setVisibility(View.GONE);
        playIco = findViewById(R.id.playIco);
        playIco.setVisibility(View.GONE);
        selector = findViewById(R.id.mySelector);
        selector.setVisibility(View.GONE);
    }

    /**
     * Checking shows both checkMark and selector; unchecking sets both back to GONE so they take
     * no space.
     */
    public void check(boolean check) {
        if (check) {
            showViewAnimated(checkMark, 1);
            showViewAnimated(selector, 0.6f);
        } else {
            hideViewAnimated(checkMark);
            hideViewAnimated(selector);
        }
    }

    public ImageView GetImageView() {
        return thumbnail;
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE and passes it through
     * unchanged.
     */
    public void SetPlayIcoVisibility(int visibility){
        playIco.setVisibility(visibility);
    }

    /**
     * Two overloads set the thumbnail image, one from a drawable resource id and one from a
     * bitmap.
     */
    public void SetThumbnail(int resourceID){thumbnail.setImageResource(resourceID);}
    public void SetThumbnail(Bitmap bitmap){thumbnail.setImageBitmap(bitmap);}

    private void showViewAnimated(View v, float maxAlpha) {
        v.setVisibility(View.VISIBLE);
    }

    private void hideViewAnimated(View v) {
        v.setVisibility(View.GONE);
    }
}
