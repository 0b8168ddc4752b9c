/*
 * Holds a friend's id, names, email, picture and role; the friends table stores everything except
 * role.
 */
package com.belsato.noke.lock;

import java.io.Serializable;

/**
 * A friend.
 */
public class KeyRecord implements Serializable {
    public int userId;
    public String nickname;
    public String firstName;
    public String lastName;
    public String email;
    public String pictureUrl;
    public String role;

    public KeyRecord() {
    }
}
