package com.belsato.noke.lock;

import java.io.Serializable;

/**
 * A lock shared with a friend, and when they may open it.
 */
public class Share implements Serializable {
    public int shareId;
    public int lockId;
    public int fromUserId;
    public int toUserId;
    public String role;
    public String shareType;        // "full", "custom", "onetime", or "remove"
    public Integer online;
    public Integer allDay;
    public int autoUnlock;
    public int status;
    public String startTime;
    public String endTime;
    public String startDay;
    public String endDay;
    public String repeatDays;       // seven characters, Sunday first
    public String lockVersion;
    // Display fields, filled from the lock and the friend
    public String headerImageUrl;
    public String iconUrl;
    public String lockName;
    public String userName;

    public Share() {
    }
}
