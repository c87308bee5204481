// Stand-in for the booter's utility library, which cannot be had.
package com.torrotro.deployit.booter.local.utils;

public class Strings {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
