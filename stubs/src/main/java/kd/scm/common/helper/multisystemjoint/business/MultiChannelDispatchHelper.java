// Stand-in for the vendor module's switch between multi-channel joint mode and the single joint mode: the script's "multijoint" parameter.
package kd.scm.common.helper.multisystemjoint.business;

import java.util.Collection;

import host.Session;

public class MultiChannelDispatchHelper {
    public static boolean checkMultiJointSystem(Collection<String> verifyEntityNumbers) {
        Object v = Session.params.get("multijoint");
        return v != null && Boolean.parseBoolean(v.toString());
    }
}
