/*
 * Shows an authorization event that names its connection and offers a cancel button, which calls
 * cancelAuthorization on the bound event. onEventSet must bind an EventAuthorizeMe before
 * setupContent, because setupContent formats the connection name into the info text.
 */
package com.zalrodor.catchapp.view.events;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.models.events.EventAuthorizeMe;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.view.events.base.EventView;
import com.google.android.material.button.MaterialButton;

public class EventAuthorizeMeView extends EventView {

  /*
      Fields
  */

  private EventAuthorizeMe event;

  private TextView info;
  private MaterialButton btnCancel;

  /*
      Constructors
  */

  public EventAuthorizeMeView(Context context) {
    super(context);
  }

  public EventAuthorizeMeView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EventAuthorizeMeView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /*
      Overrides
  */

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    info = findViewById(R.id.info);

    btnCancel = findViewById(R.id.btnCancel);

    btnCancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps made before an event is bound are ignored.
        if(event != null) {
          event.cancelAuthorization();
        }
      }
    });

  }

  @Override
  public void onEventSet(Event event) {
    // Any other Event subclass is rejected with ClassCastException, so the cast below cannot fail.
    if(event instanceof EventAuthorizeMe == false) {
      throw new ClassCastException("Invalid event type! Expecting EventAuthorizeMe");
    }

    this.event = (EventAuthorizeMe) event;

  }

  @Override
  public void setupContent() {
    super.setupContent();

    setupInfo();
  }

  /*
      Methods
  */

  private void setupInfo() {
    // Reads event and its connection info without a null check, so it relies on onEventSet having
    // run before setupContent.
    info.setText(getContext().getString(R.string.event_authorize_me_param, event.getConnInfo().getName()));
  }

}
