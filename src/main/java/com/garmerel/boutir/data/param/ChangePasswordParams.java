/*
 * Holds old and new password strings plus otp, all null until set.
 */
package com.garmerel.boutir.data.param;

public class ChangePasswordParams {
    public String oldPw;
    public String newPw;
    public String otp;
}
