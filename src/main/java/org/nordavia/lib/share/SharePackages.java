package org.nordavia.lib.share;

/** The packages of the apps the share screen sends to. */
public class SharePackages {
    public static final String PACKAGE_INSTAGRAM = "com.instagram.android";
    public static final String PACKAGE_INSTAGRAM_VIDEO = "com.instagram.android";
    public static final String PACKAGE_FACEBOOK = "com.facebook.katana";
    public static final String PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_EMAIL = "com.google.android.gm";
}
