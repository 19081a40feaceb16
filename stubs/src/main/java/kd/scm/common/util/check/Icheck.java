// Stand-in for the vendor module's data source of a reconciliation: summary and detail rows of the bills to check.
package kd.scm.common.util.check;

import java.util.Map;

public interface Icheck {
    /** {"sum": summary rows, "detail": detail rows} of the entity's bills under the filter map, through the joint channel. */
    Map<String, Object> getData(String entityKey, Map<String, Map<String, Object>> filterMap, String jointChannelId);
}
