package com.weldalin.rythmapp;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.ShadowPicker;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host correction, registered for every test in robolectric.properties: Robolectric's asset
 * listing (its CppApkAssets.ForEachFile) names every file entry below a folder by its nested path,
 * whatever entries the resources apk holds, where a device lists the folder's own files and
 * sub-folders, once each and sorted. Everything else is Robolectric's own.
 */
@Implements(value = AssetManager.class, shadowPicker = ShadowDeviceAssetManager.Picker.class, isInAndroidSdk = false)
public class ShadowDeviceAssetManager extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] nested = ShadowArscAssetManager14.nativeList(ptr, path);
        if (nested == null) {
            return null;
        }
        TreeSet<String> names = new TreeSet<>();
        for (String name : nested) {
            names.add(name.split("/")[0]);
        }
        return names.toArray(new String[0]);
    }

    public static class Picker implements ShadowPicker<ShadowArscAssetManager14> {
        @Override
        public Class<? extends ShadowArscAssetManager14> pickShadowClass() {
            return ShadowDeviceAssetManager.class;
        }
    }
}
