package com.braravia.rspohcv.helpers.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.Random;

/**
 * Static string helpers. None of the methods accept null unless their doc says so.
 */
public class StringUtil {

    /**
     * Concatenate two strings, str1 and str2, separated by a space.
     *
     * @param str1 The first string to concatenate.
     * @param str2 The second string to concatenate.
     * @return The concatenated string.
     */
    public static String concatenateStrings(String str1, String str2) {
        return str1 + " " + str2;
    }


    /**
     * Validates if a given CharSequence is a properly formatted email address.
     * <p>
     * This method checks if the input string is not empty and matches the standard
     * Android email address pattern defined in {@link Patterns#EMAIL_ADDRESS}.
     * The validation is based on a regular expression that covers most common
     * email address formats, including subdomains and special characters.
     * </p>
     *
     * <p><b>Valid email examples:</b></p>
     * <ul>
     *   <li>user@domain.com</li>
     *   <li>user.name@sub.domain.org</li>
     *   <li>user+tag@domain.co.uk</li>
     *   <li>first_last@domain-name.com</li>
     * </ul>
     *
     * <p><b>Invalid email examples:</b></p>
     * <ul>
     *   <li>user@domain (no top-level domain)</li>
     *   <li>@domain.com (missing local part)</li>
     *   <li>user@.com (invalid domain format)</li>
     *   <li>user name@domain.com (spaces in local part)</li>
     * </ul>
     *
     * @param str The CharSequence to validate as an email address. Can be null.
     * @return {@code true} if the string is a valid email address format,
     * {@code false} if null, empty, or doesn't match the email pattern.
     * @see Patterns#EMAIL_ADDRESS
     */
    public static boolean isValidEmail(CharSequence str) {
        return !TextUtils.isEmpty(str) && Patterns.EMAIL_ADDRESS.matcher(str).matches();
    }

    /**
     * Checks if a given string is null or empty.
     *
     * @param value The string to be checked.
     * @return {@code true} if the string is either {@code null} or has a length of zero; {@code false} otherwise.
     * <p>
     * This method is useful for validating input values, ensuring that strings are not left empty or unassigned,
     * which can help prevent errors in processing or logic that depends on valid, non-empty strings.
     * </p>
     */
    public static boolean isNullOrEmpty(String value) {
        // A whitespace-only string such as " " counts as non-empty here.
        return value == null || value.equals("");
    }

    /**
     * Capitalizes the first letter of each space-separated word and lowercases the rest,
     * joining the words with single spaces.
     *
     * @param s The input string to be converted.
     * @return The converted string.
     */
    public static String toCamelcase(String s) {
        // Splits on single spaces only, so runs of spaces give empty parts, which are skipped, and
        // tabs stay inside a word. For example, "hELLO  wORLD" becomes "Hello World".
        String[] parts = s.split(" ");
        StringBuilder camelCaseString = new StringBuilder();
        for (String part : parts){
            if (!part.isEmpty()) {
                camelCaseString.append(Character.toUpperCase(part.charAt(0)));
                camelCaseString.append(part.substring(1).toLowerCase());
                camelCaseString.append(" ");
            }
        }
        // Removes the separator appended after the last word.
        return camelCaseString.toString().trim();
    }

    /**
     * Expects a scheme followed by a token, e.g. "Bearer abc" returns "abc". Input with fewer than
     * two whitespace-separated tokens throws ArrayIndexOutOfBoundsException.
     */
    public static String getTokenFromAuthorizationString(String text) {
        String[] tempStr = text.split("\\s+");
        return tempStr[1];
    }

    /**
     * A length of 0 returns "". A negative length throws NegativeArraySizeException from the
     * StringBuilder constructor.
     */
    public static String generateRandomString(int length) {
        String characters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(characters.charAt(rnd.nextInt(characters.length())));
        }
        return sb.toString();
    }

    /**
     * Sanitizes coordinate-like strings by trimming leading/trailing non-numeric
     * characters so values can be parsed reliably.
     *
     * @param raw The raw coordinate fragment.
     * @return The coordinate string with leading and trailing non-numeric characters removed.
     */
    public static String sanitizeCoordinateComponent(String raw) {
        if (raw == null) {
            return null;
        }
        // Only the ends are stripped and interior characters are kept. For example, "(-1.5,"
        // becomes "-1.5" and " 3.14°N " becomes "3.14".
        String sanitized = raw.trim();
        while (!sanitized.isEmpty()) {
            char c = sanitized.charAt(sanitized.length() - 1);
            if ((c >= '0' && c <= '9') || c == '.' || c == '-') {
                break;
            }
            // Trims again after each removal, so spaces between junk characters are dropped as
            // well. Input made only of junk ends as "".
            sanitized = sanitized.substring(0, sanitized.length() - 1).trim();
        }
        while (!sanitized.isEmpty()) {
            char c = sanitized.charAt(0);
            if ((c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+') {
                break;
            }
            sanitized = sanitized.substring(1).trim();
        }
        return sanitized;
    }
}
