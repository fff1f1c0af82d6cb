package compat;

import android.content.Context;

public class PermissionUtil {

    /**
     * The platform's own check: PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
