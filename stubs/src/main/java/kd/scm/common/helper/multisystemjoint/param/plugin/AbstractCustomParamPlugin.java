// Stand-in for the vendor module's joint plug-in base: rows of the bills, enable check, the call to send, callback.
package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScDataChannelInfo;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import host.Host;

public abstract class AbstractCustomParamPlugin {
    protected Log logger = LogFactory.getLog(getClass());
    private String entityNumber;
    private ScDataChannelInfo channelInfo;

    /** Called by the framework before the rows are fetched. */
    public void setContext(String entityNumber, ScDataChannelInfo channelInfo) {
        this.entityNumber = entityNumber;
        this.channelInfo = channelInfo;
    }

    protected ScDataChannelInfo getScDataChannelInfo() {
        return channelInfo;
    }

    /** "path alias" select items of the rows; none means whole bills. */
    protected Collection<String> getProperty() {
        return new ArrayList<>();
    }

    /** The aliases that make a row distinct (with the bill id); none means all selected ones. */
    protected Set<String> getGroupKeys() {
        return new HashSet<>();
    }

    /** One row per distinct bill id and group keys, or the whole bills when no property is asked for. */
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        Collection<String> properties = getProperty();
        if (properties == null || properties.isEmpty()) {
            return loadDynamicObjects(pkIds);
        }
        Set<String> keys = getGroupKeys();
        List<String> aliases = new ArrayList<>();
        for (String item : String.join(",", properties).split(",")) {
            String[] ea = host.Expr.itemAlias(item.trim());
            aliases.add(ea[1]);
        }
        List<DynamicObject> rows = new ArrayList<>();
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id," + String.join(",", properties),
                new QFilter[] {new QFilter("id", "in", Arrays.asList(pkIds))})) {
            List<Object> key = new ArrayList<>();
            key.add(row.get("id"));
            for (String alias : keys == null || keys.isEmpty() ? aliases : keys) {
                key.add(row.get(alias));
            }
            if (seen.add(key)) {
                rows.add(row);
            }
        }
        return rows;
    }

    protected List<DynamicObject> loadDynamicObjects(Long[] pkIds) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(pkIds, Host.type(entityNumber))));
    }

    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        return Boolean.TRUE;
    }

    protected abstract ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects);

    public void callBack(MultiDataHandleResult result) {
    }
}
