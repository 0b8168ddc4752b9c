package com.belsato.noke.lock;

import java.io.Serializable;

/**
 * A new account as the register form fills it.
 */
public class CredentialRecord implements Serializable {
    public String firstName;
    public String lastName;
    public String email;
    public String password;

    public CredentialRecord() {
    }
}
