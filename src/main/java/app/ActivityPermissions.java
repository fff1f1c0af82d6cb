package app;

import android.app.Activity;

/**
 * The platform's permission request calls; the answer comes back in the activity's
 * onRequestPermissionsResult with the given request code.
 */
public class ActivityPermissions {

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
