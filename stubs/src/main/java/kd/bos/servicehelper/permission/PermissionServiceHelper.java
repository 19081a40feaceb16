// Stand-in for the host platform's permissions: the script's user may act for the script's organisations.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;
import host.Session;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, boolean includeDisabled, String appId, String entityNum,
            String permItemId) {
        return new HasPermOrgResult(false, Session.orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(false, Session.orgs);
    }
}
