// Part of the stand-in for the sign-in SDK (com.lenovo.lsf.lenovoid): the account a sign-in token stands for.
package com.lenovo.lsf.lenovoid;

public class AccountInfo {
    private String userId;
    private String phoneNumber;
    private String errorMessage;

    AccountInfo(String userId, String phoneNumber, String errorMessage) {
        this.userId = userId;
        this.phoneNumber = phoneNumber;
        this.errorMessage = errorMessage;
    }

    public String getUserId() {
        return userId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
