// Stand-in for the vendor module's joint channels: the default channel is the script's "defaultjointchannel" parameter.
package kd.scm.common.systemjoint;

import host.Session;

public class SystemJointChannelHelper {
    public static String getDefaultJointChannelId() {
        Object v = Session.params.get("defaultjointchannel");
        return v == null ? "0" : v.toString();
    }
}
