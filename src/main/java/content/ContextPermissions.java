package content;

import android.content.Context;

import compat.PermissionUtil;

public class ContextPermissions {

    public static int checkPermission(Context context, String permission) {
        return PermissionUtil.checkSelfPermission(context, permission);
    }
}
