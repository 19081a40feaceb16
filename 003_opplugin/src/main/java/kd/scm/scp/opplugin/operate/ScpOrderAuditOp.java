/*
 * During the audit transaction, fills blank order link fields on each material entry row with the
 * bill's own data. pobillid gets the bill's primary key, pobillno gets its bill number and
 * poentryid gets the row's own primary key.
 */
package kd.scm.scp.opplugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 审核时为空的订单关联字段填入本单信息
 */
public class ScpOrderAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // Any other operation key leaves the bills untouched.
        if ("audit".equals(operationKey)) {
            for (DynamicObject bill : dataEntities) {
                Object id = bill.getPkValue();
                String billno = bill.getString("billno");
                DynamicObjectCollection maColl = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject coll : maColl) {
                    // Each field is tested on its own, so a row with only some links set keeps
                    // them and gets only the blank ones filled. A value of only whitespace counts
                    // as blank.
                    if (coll != null && coll.getString("pobillid").trim().isEmpty()) {
                        coll.set("pobillid", id);
                    }
                    if (coll != null && coll.getString("pobillno").trim().isEmpty()) {
                        coll.set("pobillno", billno);
                    }
                    if (coll != null && coll.getString("poentryid").trim().isEmpty()) {
                        coll.set("poentryid", coll.getPkValue());
                    }
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

    }
}
