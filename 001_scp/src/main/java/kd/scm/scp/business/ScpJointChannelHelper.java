/*
 * Forwards the multi-channel joint check for a set of entity numbers to MultiChannelDispatchHelper
 * and returns its answer unchanged.
 */
package kd.scm.scp.business;

import java.util.Collection;

import kd.scm.common.helper.multisystemjoint.business.MultiChannelDispatchHelper;

public final class ScpJointChannelHelper {

    /**
     * 判断是否为多渠道联动对接
     *
     * @return true：为多渠道联动对接，false：B端对接模式
     */
    public static boolean checkMultiJointSystem(Collection<String> verifyEntityNumbers) {
        return MultiChannelDispatchHelper.checkMultiJointSystem(verifyEntityNumbers);
    }
}
