// Part of the stand-in for the sign-in SDK (com.lenovo.lsf.lenovoid): the signed-in user's profile.
package com.lenovo.lsf.lenovoid;

public class UkiInfo {
    private final String alias;
    private final String errorcode;

    UkiInfo(String alias, String errorcode) {
        this.alias = alias;
        this.errorcode = errorcode;
    }

    public String getAlias() {
        return alias;
    }

    /** Empty when the profile was found. */
    public String getErrorcode() {
        return errorcode;
    }
}
