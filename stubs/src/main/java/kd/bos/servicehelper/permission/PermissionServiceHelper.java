// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper: every permission is granted.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return true;
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNumber, String permItemId) {
        return true;
    }
}
