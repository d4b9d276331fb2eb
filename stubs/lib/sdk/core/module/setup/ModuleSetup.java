/*
 * STAND-IN for an outside SDK module that the app class starts (not in the tree, not served):
 * starting it does nothing.
 */
package lib.sdk.core.module.setup;

import android.app.Application;

public class ModuleSetup {

    public static void enableDebugLog() {
    }

    public static void enableDebugMode() {
    }

    public static void init(Application application) {
    }
}
