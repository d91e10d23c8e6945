/*
 * The role in a user status, sender or receiver, as an int id plus a short string key from
 * getResString.
 */
package com.zalrodor.catchapp.enums;

import java.util.HashMap;
import java.util.Map;

public enum UserStatusRole {
    SENDER(0), // Send
    RECEIVER(1); // Receive

    private boolean isSender;

    private final int id;
    UserStatusRole(int id) { this.id = id; }
    public int getValue() { return id; }

    private static final Map<Integer, UserStatusRole> byId = new HashMap<Integer, UserStatusRole>();
    static {
        for (UserStatusRole t : UserStatusRole.values()) {
            if (byId.put(t.getValue(), t) != null) {
                throw new IllegalArgumentException("duplicate id: " + t.getValue());
            }
        }
    }

    /**
     * Unknown ids resolve to SENDER, so getById never returns null.
     */
    public static UserStatusRole getById(int id) {
        UserStatusRole t = byId.get(id);
        if (t == null) return SENDER;
        return t;
    }

    /**
     * Compares this constant's id with each role's id, so SENDER gives "send" and RECEIVER gives
     * "recv"; the last branch covers any id matching neither.
     */
    public String getResString() {
        if (id == SENDER.getValue()) {
            return "send";
        } else if (id == RECEIVER.getValue()) {
            return "recv";
        } else {
            return "";
        }
    }
}
