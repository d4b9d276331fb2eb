/*
 * Makes and shows toasts. Below API 26 it uses reflection to swap the handler inside the toast's
 * private TN object for a wrapper that prints and swallows any exception raised while that handler
 * dispatches a message. The private fields are looked up once in the static block; if that lookup
 * fails, replaceHandler's catch absorbs the resulting failure and the toast is shown unwrapped.
 */
package com.weldalin.rythmapp.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.StringRes;

import java.lang.reflect.Field;

/**
 * Android 8.0 之下 Toast可能导致应用崩溃的兼容
 */
public class ToastCompat {

    private static Field tnField;
    private static Field handlerField;

    static {
        try {
            tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            handlerField = tnField.getType().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void replaceHandler(Toast toast) {
        try {
            Object tn = tnField.get(toast);
            // The original handler is kept so real message handling still runs through it.
            Handler originalHandler = (Handler) handlerField.get(tn);
            handlerField.set(tn, new SafeToastHandler(originalHandler));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built with the no-argument Handler constructor, so the wrapper binds to the calling thread's
     * looper.
     */
    private static class SafeToastHandler extends Handler {
        private Handler target;

        public SafeToastHandler(Handler target) {
            this.target = target;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                super.dispatchMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            target.handleMessage(msg);
        }
    }

    public static void showText(Context context, @StringRes int text, int duration) {
        showToast(context, context.getResources().getText(text), duration);
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        int sdkVersion = Build.VERSION.SDK_INT;
        final Toast toast = Toast.makeText(context, text, duration);
        if (sdkVersion < Build.VERSION_CODES.O) {
            ToastCompat.replaceHandler(toast);
        }
        toast.show();
    }
}
