/*
 * Builds three intents and opens each through a chooser with the given title: a plain-text share
 * of ContactInfo's app link, an ACTION_VIEW of a URL, and a mailto SENDTO with subject and body.
 * All three go through start, which catches ActivityNotFoundException, so a device with no handler
 * doesn't crash the caller.
 */
package com.weldalin.rythmapp.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/** Intents of the settings screen: share the app, open a link, write an e-mail. */
public class ShareHelper {
    public static void share(Activity activity, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, ContactInfo.appLink());
        start(activity, Intent.createChooser(intent, chooserTitle));
    }

    public static void openWith(Activity activity, String url, String chooserTitle) {
        start(activity, Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), chooserTitle));
    }

    public static void sendEmail(Activity activity, String to, String subject, String chooserTitle, String body) {
        // The address is part of the mailto uri, and ACTION_SENDTO with that scheme is answered by
        // e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(activity, Intent.createChooser(intent, chooserTitle));
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
