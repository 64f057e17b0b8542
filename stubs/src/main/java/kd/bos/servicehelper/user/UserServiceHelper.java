// Stand-in for the platform class kd.bos.servicehelper.user.UserServiceHelper: the user of the current request.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static Long getCurrentUserId() {
        return Long.valueOf(RequestContext.get().getUserId());
    }
}
