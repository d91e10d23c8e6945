/*
 * Plain holder for a user's status level, role and type, set through public fields.
 */
package com.zalrodor.catchapp.models;

import com.zalrodor.catchapp.enums.UserStatusLevel;
import com.zalrodor.catchapp.enums.UserStatusRole;
import com.zalrodor.catchapp.enums.UserStatusType;

public class UserStatus {
    public UserStatusLevel level;
    public UserStatusRole role;
    public UserStatusType type;
}
