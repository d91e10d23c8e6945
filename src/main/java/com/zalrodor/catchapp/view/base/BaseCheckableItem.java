/*
 * Base for checkable items inflated from XML: after inflation each instance takes the shared id
 * checkableItem and runs the subclass's init once. setChecked records the flag before calling the
 * subclass's check to render it, so isChecked already returns the new value inside check.
 */
package com.zalrodor.catchapp.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalrodor.catchapp.R;

public abstract class BaseCheckableItem extends FrameLayout {

  /**
   * Guards against a repeated onFinishInflate running init again.
   */
  private boolean isInited = false;
  private boolean isChecked = false;

  public BaseCheckableItem(Context context) {
    super(context);
  }

  public BaseCheckableItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BaseCheckableItem(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    this.setId(R.id.checkableItem);

    if (!isInited) {
      init();
      isInited = true;
    }
  }

  public abstract void init();

  public void setChecked(boolean check) {
    isChecked = check;
    this.check(check);
  }

  public boolean isChecked() {
    return isChecked;
  }

  public abstract void check(boolean check);
}
