package com.belsato.noke.lock;

import java.io.Serializable;

/**
 * The logged-in user as kept for offline use.
 */
public class UserInfo implements Serializable {
    public int serialNum;
    public int pushFlag;
    public String message;
    public String serviceName;
    public String firstName;
    public String lastName;
    public String authId;
    public String phoneNumber;

    public UserInfo() {
    }
}
