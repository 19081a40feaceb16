// Stand-in for the vendor module's organisation permissions of the current user, from the host's permissions (the script's organisations).
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgUtil {
    private static List<Long> permitted(OrgViewTypeEnum viewType, String entityKey) {
        List<Long> orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), viewType.getViewType(), false, null,
                entityKey, null).getHasPermOrgs();
        return orgs == null ? new ArrayList<>() : new ArrayList<>(orgs);
    }

    public static List<Long> getUserHasPermissionOrgs(String entityKey) {
        return permitted(OrgViewTypeEnum.IS_ORGUNIT, entityKey);
    }

    public static List<Long> getHasSettlePermissionOrgs(String entityKey) {
        return permitted(OrgViewTypeEnum.IS_SETTLE, entityKey);
    }

    public static List<Long> getAllInvViewPermissionOrgs(String entityKey) {
        return permitted(OrgViewTypeEnum.IS_INVENTORY, entityKey);
    }

    public static List<Long> getUserHasAllPurPermissionOrgs() {
        return permitted(OrgViewTypeEnum.IS_PURCHASE, null);
    }

    public static List<Long> getUserHasAllInvPermissionOrgs() {
        return permitted(OrgViewTypeEnum.IS_INVENTORY, null);
    }
}
