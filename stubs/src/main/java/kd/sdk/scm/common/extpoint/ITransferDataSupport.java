// Stand-in for the vendor SDK's extension point for extension-field mapping.
package kd.sdk.scm.common.extpoint;

import java.util.LinkedHashMap;
import java.util.Map;

public interface ITransferDataSupport {
    /** Extension key to bill field; none by default. */
    default Map<String, String> assembleExtPro() {
        return new LinkedHashMap<>();
    }
}
