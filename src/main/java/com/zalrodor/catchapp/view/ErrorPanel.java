/*
 * Error panel holding a message and an optional retry button, hidden by default. Prepare must run
 * after the child views exist; until then every setter finds null fields and does nothing.
 */
package com.zalrodor.catchapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrodor.catchapp.R;

public class ErrorPanel extends RelativeLayout {

    TextView txtError;
    ImageButton btnRetry;

    public ErrorPanel(Context context) {
        super(context);
    }

    public ErrorPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void Prepare(){
        btnRetry = (ImageButton) findViewById(R.id.btnRetry);
        txtError = (TextView) findViewById(R.id.txtError);
        Hide();
    }

    public void Hide(){
        this.setVisibility(View.GONE);
    }
    /**
     * Setting text, showing the retry button and hiding it each make the whole panel visible; only
     * Hide conceals it.
     */
    public void SetErrorText(String text){
        if(txtError !=  null){
            this.setVisibility(View.VISIBLE);
            txtError.setText(text);
        }
    }
    public void ShowRetryButton(View.OnClickListener onClickListener){
        if(btnRetry !=  null){
            this.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.VISIBLE);
            btnRetry.setOnClickListener(onClickListener);
        }
    }

    /**
     * Removes the button but still shows the panel, so any message already set stays on screen.
     */
    public void HideRetryButton()
    {
        if(btnRetry !=  null){
            this.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.GONE);
        }
    }
}
