/*
 * Holds one lock event: who acted and for whom, the lock, battery, location as latitude and
 * longitude, status and type codes, action text, display names, pictures and time text.
 */
package com.belsato.noke.lock;

import java.io.Serializable;

/**
 * One event of a lock's history.
 */
public class HistoryEntry implements Serializable {
    public int logId;
    public int byUserId;
    public int toUserId;
    public int lockId;
    public int battery;
    public double latitude;
    public double longitude;
    public int status;
    public int historyType;
    public String action;
    public String byPictureUrl;
    public String byNickname;
    public String toNickname;
    public String lockName;
    public String lockPictureUrl;
    public String dateTime;

    public HistoryEntry() {
    }
}
