/*
 * Stateless string checks for account, phone, email, password, code, and text-length input fields,
 * plus two helpers that break long text into lines of about 12 characters. Each check reads its
 * argument directly, so a null argument throws rather than returning false. isQQValid combines
 * isNumeric and isEmailValid.
 */
package com.evralix.familysafe.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class：Validate Method
 *
 */

public class ValidateUtil {

    public static boolean isEmail(String email) {
        return email.contains("@");
    }

    public static boolean isAutoRegister(String acount) {
        // Looks only at the first character, ignoring case, so "t123" and "T123" both count; an
        // empty account throws because substring(0, 1) is out of range.
        if (acount.substring(0, 1).equalsIgnoreCase("t")) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean isNumeric(String str) {
        // The star allows zero digits, so an empty string counts as numeric.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /****
     * 验证电话号码 mobiles
     *
     * @param mobiles requires [\\+\\d], an optional leading '+' and 1 to 20 digits
     */
    public static boolean isPhoneNumberValid(String mobiles) {

        Pattern p = Pattern.compile("^\\+?\\d{1,20}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    /**
     * Email
     */
    public static boolean isEmailValid(String str) {
        if (str.length() > 50) {
            return false;
        }
        return str.matches("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+");
    }

    /**
     * Password: 6 to 20 characters, no spaces
     */
    public static boolean isPasswordValid(String password) {
        if (password.length() < 6 || password.length() > 20 || password.contains(" ")) {
            return false;
        }
        return true;
    }

    /**
     * Reg/Pwd Forget Verification code check
     */
    public static boolean isVerifycodeValid(String verifyCode) {
        if (verifyCode.length() != 5) {
            return false;
        }

        return true;
    }

    /**
     * Address check
     */
    public static boolean isAddressValid(String address) {
        if (address.length() > 50)
            return false;
        else
            return true;
    }

    public static boolean isFriendlyNameValid(String friendlyName) {
        if (friendlyName.length() > 20)
            return false;
        else
            return true;
    }

    /**
     * Gather Message check
     */
    public static boolean isGatherMessageValid(String message) {
        if (message.length() > 140)
            return false;
        else
            return true;
    }

    /**
     * QQ check
     */
    public static boolean isQQValid(String qq) {
        // Digit-only input, including the empty string, passes when it has 20 digits or fewer;
        // anything else must pass the email check instead.
        if (isNumeric(qq)) {
            if (qq.length() > 20)
                return false;
            else
                return true;
        } else {
            return isEmailValid(qq);
        }
    }

    /**
     * Group Name check
     */
    public static boolean isGroupNameValid(String groupName) {
        if (groupName.length() > 20)
            return false;
        else
            return true;
    }

    /**
     * Inserts a newline after every 12 characters; for example, 25 characters become lines of 12,
     * 12 and 1, while text of 12 or fewer characters is returned unchanged.
     */
    public static String stringWrap(String value) {
        String result = null;
        int start = 0, counter = 0;
        if (value.length() > 12) {
            for (int i = 0; i < value.length(); i++) {
                // counter reaches 12 one step after the twelfth character, so substring(start, i)
                // holds exactly the twelve characters just counted.
                if (counter == 12) {
                    if (result == null)
                        result = value.substring(start, i);
                    else
                        result = result
                                + "\n"
                                + value.substring(start, i);
                    start = i;
                    counter = 0;
                }
                // On the last character, the remainder from start is appended; when a line has
                // just been closed at that index, counter is 0 and the remainder is the single
                // last character.
                if (counter != 12 && i == value.length() - 1)
                    result = result + "\n"
                            + value.substring(start);
                counter++;
            }
        } else
            result = value;
        return result;
    }


    public static String stringSplit(String value) {

        StringBuffer buffer = new StringBuffer();
        if (!TextUtils.isEmpty(value)) {
            char[] val = value.toCharArray();

            for (int i = 0; i < val.length; i++) {
                buffer.append(val[i]);
                // The break follows the character at index 12, 24 and so on, so the first line
                // holds 13 characters and later ones 12; for example, 14 characters give 13, a
                // newline, then 1. Null or empty input gives "".
                if (i != 0) {
                    if (i % 12 == 0) {
                        buffer.append("\n");
                    }
                }
            }
        }
        return buffer.toString();
    }

    public static boolean isZero(double temp) {
        // Treats any value within 0.00001 of zero, with both ends included, as zero.
        return (temp >= (-0.00001)) && (temp <= 0.00001);
    }
}
