/*
 * Holds static helpers shared across the app: SQL quote escaping, email checking, a
 * current-download name and a storage permission request code.
 */
package com.lorrolor;

import android.util.Patterns;

public class CommonFunctions {

    private static CommonFunctions ourInstance = new CommonFunctions();

    public static String strCurrentDownload = "";
    public static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 100;

    public static CommonFunctions getInstance() {
        return ourInstance;
    }

    public static String formatSQL(String value) {
        if(value==null)
            return "";

        // Doubles each single quote for SQL string literals, so "O'Brien" becomes "O''Brien". A
        // null value gives "".
        return value.replace("'", "''");
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}
