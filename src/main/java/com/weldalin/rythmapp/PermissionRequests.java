/*
 * Gates each home screen launch on runtime permissions. A request method launches at once when it
 * finds every permission in its set held, and otherwise asks for the set under its own request
 * code. MainActivity forwards the result to onPermissionResult, which maps the code back to its
 * launch and runs it if the grants pass. Codes 0 and 1 are the photo editor, 2 and 3 the video
 * editor, and 4 and 5 the slideshow, with the storage set on the even code and the media set on
 * the odd one. Only the video paths keep pending state, because they must remember the chosen
 * feature across the permission dialog.
 */
package com.weldalin.rythmapp;

import android.Manifest;

import com.weldalin.rythmapp.adapter.ToolAdapter;

import java.lang.ref.WeakReference;

final class PermissionRequests {

    /**
     * The storage sets pair with codes 0, 2 and 4 and the media sets with 1, 3 and 5. The photo,
     * video and slideshow sets hold the same entries but are kept per feature.
     */
    private static final String[] storagePermissionsPhoto = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private static final String[] mediaPermissionsPhoto = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
    };
    private static final String[] storagePermissionsVideo = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private static final String[] mediaPermissionsVideo = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
    };
    private static final String[] storagePermissionsSlide = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private static final String[] mediaPermissionsSlide = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
    };

    /**
     * Static slots, each holding the one video launch waiting on its code. A second request before
     * the result replaces the first, and each slot is cleared once its result arrives, granted or
     * not.
     */
    private static PendingLaunch pendingVideoRequest;
    private static PendingLaunch pendingVideoFuncRequest;

    static void requestPhotoEditor(MainActivity target) {
        // Launches directly when all listed permissions are held; code 0 identifies this request
        // in onPermissionResult.
        if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(target, storagePermissionsPhoto)) {
            target.launchPhotoEditor();
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(target, storagePermissionsPhoto, 0);
        }
    }

    static void requestPhotoEditorMedia(MainActivity target) {
        if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(target, mediaPermissionsPhoto)) {
            target.launchPhotoEditorAfterPermission();
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(target, mediaPermissionsPhoto, 1);
        }
    }

    /**
     * target is the activity receiving the result, so the photo and slideshow cases launch on it
     * directly, while the video cases use the stored pending launch. Unknown codes are ignored.
     */
    static void onPermissionResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (permissions.dispatcher.PermissionUtils.verifyPermissions(grantResults)) {
                    target.launchPhotoEditor();
                }
                break;
            case 1:
                if (permissions.dispatcher.PermissionUtils.verifyPermissions(grantResults)) {
                    target.launchPhotoEditorAfterPermission();
                }
                break;
            case 2:
                // Runs the stored launch only if the grants pass and a launch is stored. The slot
                // is nulled either way, so a stale launch cannot run on a later result.
                if (permissions.dispatcher.PermissionUtils.verifyPermissions(grantResults) && pendingVideoRequest != null) {
                    pendingVideoRequest.grant();
                }
                pendingVideoRequest = null;
                break;
            case 3:
                if (permissions.dispatcher.PermissionUtils.verifyPermissions(grantResults) && pendingVideoFuncRequest != null) {
                    pendingVideoFuncRequest.grant();
                }
                pendingVideoFuncRequest = null;
                break;
            case 4:
                if (permissions.dispatcher.PermissionUtils.verifyPermissions(grantResults)) {
                    target.launchSlideShow();
                }
                break;
            case 5:
                if (permissions.dispatcher.PermissionUtils.verifyPermissions(grantResults)) {
                    target.launchSlideShowAfterPermission();
                }
                break;
            default:
                break;
        }
    }

    static void requestVideoEditor(MainActivity target, ToolAdapter.ToolType feature) {
        if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(target, storagePermissionsVideo)) {
            target.launchVideoEditor(feature);
        } else {
            // Stores the feature before asking, since the result arrives later through
            // onPermissionResult with only the request code.
            pendingVideoRequest = new PendingVideoLaunch(target, feature);
            androidx.core.app.ActivityCompat.requestPermissions(target, storagePermissionsVideo, 2);
        }
    }

    static void requestVideoEditorMedia(MainActivity target, ToolAdapter.ToolType feature) {
        if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(target, mediaPermissionsVideo)) {
            target.launchVideoEditorAfterPermission(feature);
        } else {
            // Media variant: stored in its own slot and resolved under code 3 through
            // launchVideoEditorAfterPermission.
            pendingVideoFuncRequest = new PendingVideoFeatureLaunch(target, feature);
            androidx.core.app.ActivityCompat.requestPermissions(target, mediaPermissionsVideo, 3);
        }
    }

    static void requestSlideShow(MainActivity target) {
        if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(target, storagePermissionsSlide)) {
            target.launchSlideShow();
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(target, storagePermissionsSlide, 4);
        }
    }

    static void requestSlideShowMedia(MainActivity target) {
        if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(target, mediaPermissionsSlide)) {
            target.launchSlideShowAfterPermission();
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(target, mediaPermissionsSlide, 5);
        }
    }

    /**
     * A launch that waits for the permission result.
     */
    private interface PendingLaunch {
        void grant();
    }

    /**
     * Holds the activity weakly so the static slot does not keep a finished activity alive; grant
     * does nothing once the activity has been collected.
     */
    private static final class PendingVideoLaunch implements PendingLaunch {
        private final WeakReference<MainActivity> activityRef;
        private final ToolAdapter.ToolType feature;

        private PendingVideoLaunch(MainActivity activity, ToolAdapter.ToolType feature) {
            activityRef = new WeakReference<>(activity);
            this.feature = feature;
        }

        @Override
        public void grant() {
            MainActivity target = activityRef.get();
            if (target == null) return;
            target.launchVideoEditor(feature);
        }
    }

    /**
     * Same as PendingVideoLaunch, but resumes through launchVideoEditorAfterPermission.
     */
    private static final class PendingVideoFeatureLaunch implements PendingLaunch {
        private final WeakReference<MainActivity> activityRef;
        private final ToolAdapter.ToolType feature;

        private PendingVideoFeatureLaunch(MainActivity activity, ToolAdapter.ToolType feature) {
            activityRef = new WeakReference<>(activity);
            this.feature = feature;
        }

        @Override
        public void grant() {
            MainActivity target = activityRef.get();
            if (target == null) return;
            target.launchVideoEditorAfterPermission(feature);
        }
    }
}
