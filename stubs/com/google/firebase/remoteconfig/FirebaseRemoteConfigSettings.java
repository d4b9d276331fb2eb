/*
 * STAND-IN for Firebase Remote Config's settings (firebase-config is not served here): the
 * stand-in config takes no settings.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
