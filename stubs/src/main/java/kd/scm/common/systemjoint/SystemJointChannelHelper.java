// Stand-in for the vendor module's joint channels: the default channel is the script's "defaultjointchannel" parameter.
package kd.scm.common.systemjoint;

import host.Session;

public class SystemJointChannelHelper {
    public static String getDefaultJointChannelId() {
        Object v = Session.params.get("defaultjointchannel");
        return v == null ? "0" : v.toString();
    }

    /** Whether the channel is of that joint type: the script's "jointtype.<channel id>" parameter, "self" (this platform) by default. */
    public static boolean hasSpecJointType(String channelId, String jointType) {
        Object type = Session.params.get("jointtype." + channelId);
        return String.valueOf(type == null ? "self" : type).equals(jointType);
    }
}
