// Stand-in for the platform class kd.bos.servicehelper.user.UserServiceHelper: the current user from the request context.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static Long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
