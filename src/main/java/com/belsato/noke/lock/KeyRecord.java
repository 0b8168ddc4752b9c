package com.belsato.noke.lock;

import java.io.Serializable;

/**
 * A friend.
 */
public class KeyRecord implements Serializable {
    public int version;             // the friend's user id
    public String secret;           // nickname
    public String name;             // first name
    public String address;          // last name
    public String token;            // e-mail
    public String code;             // picture URL
    public String role;

    public KeyRecord() {
    }
}
