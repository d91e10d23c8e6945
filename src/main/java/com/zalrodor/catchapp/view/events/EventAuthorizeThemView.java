/*
 * Shows an authorization request as an expandable event and passes the user's answer to the bound
 * EventAuthorizeThem through handleResponse, as a state plus a remember flag. The request's
 * AuthType picks the texts and which buttons appear, and both TRANSFER and BROWSE are handled.
 * Button labels and visibility also depend on whether the event is expanded. For that reason
 * setupButtons runs during content setup and again on each expand or collapse animation.
 */
package com.zalrodor.catchapp.view.events;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.models.events.EventAuthorizeThem;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.models.events.base.EventExpandable;
import com.zalrodor.catchapp.view.events.base.EventExpandableView;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.AuthType;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

public class EventAuthorizeThemView extends EventExpandableView {

  /*
      Fields
  */

  private EventAuthorizeThem event;

  private TextView infoShort;
  private TextView infoLong;
  private MaterialCheckBox isRememberCheckbox;
  private FlexboxLayout buttonPanel;
  private MaterialButton btnAllow, btnNotNow, btnDeny;

  /*
      Constructors
  */

  public EventAuthorizeThemView(Context context) {
    super(context);
  }

  public EventAuthorizeThemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EventAuthorizeThemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /*
      Overrides
  */

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    infoShort = findViewById(R.id.infoShort);
    infoLong = findViewById(R.id.infoLong);

    isRememberCheckbox = findViewById(R.id.isRememberCheckbox);

    buttonPanel = findViewById(R.id.buttonPanel);
    btnAllow = findViewById(R.id.btnAllow);
    btnNotNow = findViewById(R.id.btnNotNow);
    btnDeny = findViewById(R.id.btnDeny);

    // BROWSE always remembers. For TRANSFER, the collapsed row's button reads allow_always and
    // remembers, while in the expanded row the checkbox decides. Example: TRANSFER, expanded, box
    // unchecked gives handleResponse(AUTHORIZED, false).
    btnAllow.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(event != null) {
          if(event.getAuthType() == AuthType.BROWSE) {
            event.handleResponse(AuthState.AUTHORIZED, true);
          } else {
            if (event.isExpanded()) {
              event.handleResponse(AuthState.AUTHORIZED, isRememberCheckbox.isChecked());
            } else {
              event.handleResponse(AuthState.AUTHORIZED, true);
            }
          }
        }
      }
    });

    // Not now blocks without remembering. setupButtons shows it in the collapsed TRANSFER row and
    // in every BROWSE row.
    btnNotNow.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(event != null) {
          event.handleResponse(AuthState.BLOCKED, false);
        }
      }
    });

    // Deny is visible only when expanded. For BROWSE it blocks with remember set; for TRANSFER the
    // remember flag comes from the checkbox.
    btnDeny.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(event != null) {
          if(event.getAuthType() == AuthType.BROWSE) {
            event.handleResponse(AuthState.BLOCKED, true);
          } else {
            event.handleResponse(AuthState.BLOCKED, isRememberCheckbox.isChecked());
          }
        }
      }
    });
  }

  @Override
  public EventExpandable getEvent() {
    return event;
  }

  @Override
  public boolean canExpand() {
    return true;
  }

  @Override
  public void animateCollapse() {
    super.animateCollapse();

    // The panel is made fully transparent, relabelled for the new state, then faded back in over
    // 150 ms.
    buttonPanel.setAlpha(0.0f);

    setupButtons();

    buttonPanel.animate().alpha(1.0f).setDuration(150);
  }

  @Override
  public void animateExpand() {
    super.animateExpand();

    // Same fade as on collapse, but over 200 ms.
    buttonPanel.setAlpha(0.0f);

    setupButtons();

    buttonPanel.animate().alpha(1.0f).setDuration(200);
  }

  @Override
  public void onEventSet(Event event) {
    // The base implementation receives the event first. A wrong type then throws
    // ClassCastException before the field is set.
    super.onEventSet(event);
    if(event instanceof EventAuthorizeThem == false) {
      throw new ClassCastException("Invalid event type! Expecting EventAuthorizeThem");
    }

    this.event = (EventAuthorizeThem) event;

  }

  @Override
  public void setupContent() {
    super.setupContent();

    setupInfo();
    setupButtons();
  }

  /*
      Methods
  */

  private void setupInfo() {
    // Only TRANSFER shows the remember checkbox. For any type other than TRANSFER or BROWSE, the
    // texts and the checkbox keep their previous state.
    if (event.getAuthType() == AuthType.TRANSFER) {
      infoShort.setText(getContext().getString(R.string.event_authorization_request_modify));
      infoLong.setText(getContext().getString(R.string.event_authorization_request_modify_info,
              getContext().getString(R.string.menu_settings),
              getContext().getString(R.string.item_filetype_to_folder_title)));
      isRememberCheckbox.setVisibility(View.VISIBLE);
    } else if (event.getAuthType() == AuthType.BROWSE) {
      infoShort.setText(getContext().getString(R.string.event_authorization_request_browse));
      infoLong.setText(getContext().getString(R.string.event_authorization_request_browse_info));
      isRememberCheckbox.setVisibility(View.GONE);
    }
  }

  private void setupButtons() {
    if (event.getAuthType() == AuthType.TRANSFER) {
      btnAllow.setVisibility(View.VISIBLE);
      // Label and buttons swap together. A collapsed row shows allow_always with Not now; an
      // expanded row shows allow with Deny.
      btnAllow.setText(event.isExpanded() ? getContext().getString(R.string.allow) : getContext().getString(R.string.allow_always));

      if (event.isExpanded()) {
        btnDeny.setVisibility(View.VISIBLE);
        btnNotNow.setVisibility(View.GONE);
      } else {
        btnDeny.setVisibility(View.GONE);
        btnNotNow.setVisibility(View.VISIBLE);
      }
    } else if (event.getAuthType() == AuthType.BROWSE) {
      btnAllow.setVisibility(View.VISIBLE);
      btnAllow.setText(getContext().getString(R.string.allow));

      btnNotNow.setVisibility(View.VISIBLE);

      btnDeny.setVisibility(event.isExpanded() ? View.VISIBLE : View.GONE);

    }
  }

}
