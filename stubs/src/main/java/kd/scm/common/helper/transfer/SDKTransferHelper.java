// Stand-in for the vendor module's extension-field transfer: maps a bill's fields to extension keys.
package kd.scm.common.helper.transfer;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scm.common.extpoint.ITransferDataSupport;

public class SDKTransferHelper {
    /** The value of each mapped field of the bill (key: extension key, value: the bill's field), as text. */
    public static Map<String, String> executeTransfer(DynamicObject bill, Map<String, String> sdkEntryMap) {
        return executeTransfer(bill, sdkEntryMap, false);
    }

    public static Map<String, String> executeTransfer(DynamicObject bill, Map<String, String> sdkEntryMap, boolean keepEmpty) {
        Map<String, String> data = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : sdkEntryMap.entrySet()) {
            String value = bill.getString(e.getValue());
            if (value != null || keepEmpty) {
                data.put(e.getKey(), value);
            }
        }
        return data;
    }

    /** The field mapping of the extension point: the default implementation's, as no extension is installed. */
    public static Map<String, String> getSDKEntryMap(String number, Class<?> extensionType, Class<?> defaultType) {
        try {
            return ((ITransferDataSupport) defaultType.getDeclaredConstructor().newInstance()).assembleExtPro();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
