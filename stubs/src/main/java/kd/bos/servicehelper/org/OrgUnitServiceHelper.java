// Stand-in for the host platform's organisation relations: here every organisation of the signed-in user serves every other.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import host.Session;

public class OrgUnitServiceHelper {
    /** The organisations of the other view type related to an organisation: the user's organisations. */
    public static List<Long> getFromOrgs(String fromViewType, long orgId, String toViewType) {
        return new ArrayList<>(Session.orgs);
    }

    /** The default related organisation: the user's current one. */
    public static Long getToOrg(String fromViewType, String toViewType, long orgId) {
        return Session.orgId;
    }
}
