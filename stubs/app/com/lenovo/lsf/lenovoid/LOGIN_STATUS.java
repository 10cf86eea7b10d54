// Part of the stand-in for the sign-in SDK (com.lenovo.lsf.lenovoid): whether the local account is signed in.
package com.lenovo.lsf.lenovoid;

public enum LOGIN_STATUS {
    ONLINE,
    OFFLINE
}
