/*
 * Callback that receives the new user status whenever it changes.
 */
package com.zalrodor.catchapp.interfaces;

import com.zalrodor.catchapp.models.UserStatus;

public interface IStatusChangedListener {
    void onStatusChanged(UserStatus userStatus);
}
