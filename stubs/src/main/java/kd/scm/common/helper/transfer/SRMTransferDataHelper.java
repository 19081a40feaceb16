// Stand-in for the vendor module's transfer settings: "transfer.<key>.<name>" entries of the host's settings.
package kd.scm.common.helper.transfer;

import kd.scm.common.helper.transfer.entity.TransferInfo;
import host.Host;

public class SRMTransferDataHelper {
    public static TransferInfo getTransferInfo(String key) {
        TransferInfo info = new TransferInfo();
        String prefix = "transfer." + key + ".";
        Host.settings().stringPropertyNames().stream().filter(n -> n.startsWith(prefix))
                .forEach(n -> info.getTransferTypeMap().put(n.substring(prefix.length()), Host.setting(n)));
        return info;
    }
}
