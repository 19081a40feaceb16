// Stand-in for the vendor module's transfer (extension mapping) settings.
package kd.scm.common.helper.transfer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class TransferInfo {
    private final Map<String, Object> transferTypeMap = new LinkedHashMap<>();

    public Map<String, Object> getTransferTypeMap() {
        return transferTypeMap;
    }
}
