package com.belsato.noke.lock;

import java.io.Serializable;

/**
 * A new account as the register form fills it.
 */
public class CredentialRecord implements Serializable {
    public String username;
    public String password;
    public String email;
    public String sessionToken;

    public CredentialRecord() {
    }
}
