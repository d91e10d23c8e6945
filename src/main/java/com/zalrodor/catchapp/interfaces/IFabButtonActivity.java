/*
 * Host contract for showing and hiding a floating action button and registering fragments that
 * handle its clicks.
 */
package com.zalrodor.catchapp.interfaces;

public interface IFabButtonActivity {
    void showFabButton();
    void hideFabButton();
    void addFragment(IFabButtonActivityClickHandlerFragment fragment);
}
