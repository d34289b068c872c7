/*
 * Gives static read and write access to the shared PreferencesManager store, one pair of methods
 * per key taken from ConfigManagerKt. Every value is stored as a string. Booleans are written as
 * "1" or "0", and the OTP time is written as epoch milliseconds. isOtpExpired reads that time back
 * and treats it as expired after five minutes.
 */
package com.garmerel.boutir.data;

import android.text.TextUtils;

import com.garmerel.boutir.manager.ConfigManagerKt;
import com.garmerel.boutir.manager.PreferencesManager;
import com.garmerel.boutir.utils.StringCheckUtils;

import java.util.concurrent.TimeUnit;

/**
 * Shared Preferences Manager
 */
public class PrefManager {

    /**
     * 用户是否已验证
     */
    public static boolean isUserVerified() {
        // A missing or blank value reads as false before any comparison is made.
        String istr = PreferencesManager.Companion.getShared().readStringData(ConfigManagerKt.getIS_USER_VERIFIED());
        // Only exactly "1" gives true, so "0", "true" or any other string reads as false.
        return !StringCheckUtils.getInstance().isBlank(istr) && StringCheckUtils.getInstance().equals(istr, "1");
    }

    public static void saveUserVerified(boolean isVerified) {
        // Writes the same "1"/"0" encoding that isUserVerified reads back.
        PreferencesManager.Companion.getShared().saveDefaultData(ConfigManagerKt.getIS_USER_VERIFIED(), isVerified ? "1" : "0");
    }

    public static void saveAccountBrand(String brand) {
        // DataManager.handleResponse calls this after each successful Account response, with an
        // empty string for non-enterprise users.
        PreferencesManager.Companion.getShared().saveDefaultData(ConfigManagerKt.getACCOUNT_BRAND(), brand);
    }

    public static String getAccountBrand() {
        return PreferencesManager.Companion.getShared().readStringData(ConfigManagerKt.getACCOUNT_BRAND());
    }

    public static void saveUserEmail(String email) {
        PreferencesManager.Companion.getShared().saveDefaultData(ConfigManagerKt.getUserEmail(), email);
    }

    public static String getUserEmail() {
        return PreferencesManager.Companion.getShared().readStringData(ConfigManagerKt.getUserEmail());
    }

    public static void saveUserPassword(String password) {
        PreferencesManager.Companion.getShared().saveDefaultData(ConfigManagerKt.getUSER_PASSWORD(), password);
    }

    public static String getUserPassword() {
        return PreferencesManager.Companion.getShared().readStringData(ConfigManagerKt.getUSER_PASSWORD());
    }

    public static void saveUsername(String username) {
        PreferencesManager.Companion.getShared().saveDefaultData(ConfigManagerKt.getUSERNAME(), username);
    }

    public static String getUsername() {
        return PreferencesManager.Companion.getShared().readStringData(ConfigManagerKt.getUSERNAME());
    }

    public static void saveUserPhone(String userPhone) {
        PreferencesManager.Companion.getShared().saveDefaultData(ConfigManagerKt.getUSER_PHONE(), userPhone);
    }

    public static String getUserPhone() {
        return PreferencesManager.Companion.getShared().readStringData(ConfigManagerKt.getUSER_PHONE());
    }

    public static void saveAccessToken(String accessToken) {
        // DataManager.handleResponse writes this only when the response carries a non-empty token,
        // so an empty token leaves the old one in place.
        PreferencesManager.Companion.getShared().saveDefaultData(ConfigManagerKt.getACCESS_TOKEN(), accessToken);
    }

    public static String getAccessToken() {
        return PreferencesManager.Companion.getShared().readStringData(ConfigManagerKt.getACCESS_TOKEN());
    }

    public static void saveAccountId(String acctId) {
        PreferencesManager.Companion.getShared().saveDefaultData(ConfigManagerKt.getACCOUNT_ID(), acctId);
    }

    public static String getAccountId() {
        return PreferencesManager.Companion.getShared().readStringData(ConfigManagerKt.getACCOUNT_ID());
    }


    //save account is_pre_reg
    public static void saveAccountPreReg(boolean isPreReg) {
        // Uses the same "1"/"0" encoding as the verified flag, read back by isAccountPreReged.
        PreferencesManager.Companion.getShared().saveDefaultData(ConfigManagerKt.getACCOUNT_IS_PRE_REG(), isPreReg ? "1" : "0");
    }

    //get account is_pre_reg
    public static boolean isAccountPreReged() {
        String istr = PreferencesManager.Companion.getShared().readStringData(ConfigManagerKt.getACCOUNT_IS_PRE_REG());
        return !StringCheckUtils.getInstance().isBlank(istr) && StringCheckUtils.getInstance().equals(istr, "1");
    }

    public static void saveDynamicLink(String link) {
        PreferencesManager.Companion.getShared().saveDefaultData(ConfigManagerKt.getDYNAMIC_LINK(), link);
    }

    public static String getDynamicLink() {
        return PreferencesManager.Companion.getShared().readStringData(ConfigManagerKt.getDYNAMIC_LINK());
    }

    public static void saveForgetPwEmail(String email) {
        PreferencesManager.Companion.getShared().saveDefaultData(ConfigManagerKt.getFORGET_PW_EMAIL(), email);
    }

    public static String getForgetPwEmail() {
        return PreferencesManager.Companion.getShared().readStringData(ConfigManagerKt.getFORGET_PW_EMAIL());
    }

    public static void saveOtpReceivedTime() {
        // Stored as decimal milliseconds since the epoch, which isOtpExpired parses with
        // Long.valueOf.
        String now = String.valueOf(System.currentTimeMillis());
        PreferencesManager.Companion.getShared().saveDefaultData(ConfigManagerKt.getOTP_TIME(), now);
    }

    public static void clearOtpReceivedTime() {
        // With the key removed, isOtpExpired reads an empty value and returns true.
        PreferencesManager.Companion.getShared().deleteData(ConfigManagerKt.getOTP_TIME());
    }

    public static boolean isOtpExpired() {
        String savedTime = PreferencesManager.Companion.getShared().readStringData(ConfigManagerKt.getOTP_TIME());
        // No saved time counts as expired, so an OTP flow that never recorded a time is never
        // treated as still valid.
        if (TextUtils.isEmpty(savedTime)) {
            return true;
        }
        // A non-numeric stored string would throw here; only saveOtpReceivedTime writes this key
        // in the shown code. If the clock moves backward, the difference is negative and the OTP
        // counts as valid.
        long timeDiff = System.currentTimeMillis() - Long.valueOf(savedTime);
        // toMinutes truncates. For example, a time saved at 1,000,000 ms and checked at 1,299,999
        // ms gives 299,999 ms, which is 4 minutes, so it is still valid; at 1,300,000 ms it is 5
        // minutes and expired.
        long timeDiffInMin = TimeUnit.MILLISECONDS.toMinutes(timeDiff);
        return timeDiffInMin >= 5;
    }
}
