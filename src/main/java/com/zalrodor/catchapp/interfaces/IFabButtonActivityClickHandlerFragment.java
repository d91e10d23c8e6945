/*
 * Handler for floating button clicks that reports its tab type and can end its action mode.
 */
package com.zalrodor.catchapp.interfaces;

import com.zalrodor.catchapp.enums.OpenedTab;

public interface IFabButtonActivityClickHandlerFragment {
    OpenedTab getTabType();
    void onFabButtonClicked();
    void finishActionMode();
}
