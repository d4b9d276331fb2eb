package com.weldalin.rythmapp.util;

/** Where the app is listed and how to reach its makers. */
public class ContactInfo {
    public static String appLink() {
        return "https://play.google.com/store/apps/details?id=com.weldalin.rythmapp";
    }

    public static String email() {
        return "support@example.com";
    }
}
