/*
 * Holds an email and an isOtp flag that defaults to false.
 */
package com.garmerel.boutir.data.param;

public class ForgetPasswordParams {
    public boolean isOtp;
    public String email;
}
