/*
 * Blocks unconfirming an order that already has downstream bills. validate collects every
 * non-empty poentryid from the orders' material rows, then calls checkDownstream twice with
 * tarbilltype "1" and "2". Each call queries scp_saloutstock for bills whose entries carry one of
 * those poentryid values and whose tarbilltype matches. It groups the bill numbers by srcbillid,
 * and adds an error to each order whose id equals a srcbillid. billName only selects the entity
 * whose display name appears in the message.
 */
package kd.scm.scp.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 反确认：订单下游存在发货单或验收申请单，则不允许反确认
 */

public class ScpOrderUnConfirmValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 订单物料分录ID
        HashSet<String> poEntryPkIds = new HashSet<>(this.getDataEntities().length);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection materialCol = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialCol) {
                String poEntryId = row.getString("poentryid");
                // Empty poentryid values are left out so they do not enter the "in" filter.
                if (!poEntryId.isEmpty()) {
                    poEntryPkIds.add(poEntryId);
                }
            }
        }
        // Each pass can add its own error, so one order may receive two messages, one per
        // tarbilltype.
        checkDownstream(poEntryPkIds, "1", "scp_saloutstock");
        checkDownstream(poEntryPkIds, "2", "scp_accept_apply");
    }

    /**
     * 检查下游单据
     */
    private void checkDownstream(HashSet<String> poEntryPkIds, String tarbilltype, String billName) {

        // 过滤条件
        QFilter qFilter = new QFilter("materialentry.poentryid", "in", poEntryPkIds);
        // tarbilltype is the only filter that differs between the two passes.
        qFilter.and("tarbilltype", "=", tarbilltype);

        // 汇总数据
        HashMap<String, HashSet<String>> poOfSalOut = new HashMap<>(poEntryPkIds.size());

        // try-with-resources closes the DataSet even if reading fails. Rows come ordered by id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "scp_saloutstock",
                "billno,materialentry.srcbillid srcbillid", new QFilter[] {qFilter}, "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String billNo = row.getString("billno");
                String srcbillid = row.getString("srcbillid");
                // Bill numbers are grouped under their srcbillid, and the HashSet keeps one copy
                // of a number that appears on several entry rows. Rows with an empty srcbillid are
                // ignored.
                if (!srcbillid.isEmpty() && poOfSalOut.containsKey(srcbillid)) {
                    poOfSalOut.get(srcbillid).add(billNo);
                } else if (!srcbillid.isEmpty() && !poOfSalOut.containsKey(srcbillid)) {
                    HashSet<String> salOutNos = new HashSet<>();
                    salOutNos.add(billNo);
                    poOfSalOut.put(srcbillid, salOutNos);
                }
            }
        }

        // 若有下游单据
        if (!poOfSalOut.isEmpty()) {
            MainEntityType saloutstock = EntityMetadataCache.getDataEntityType(billName);
            for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
                DynamicObject bill = extendedDataEntity.getDataEntity();
                // The order id is compared as a string, because srcbillid keys were read with
                // getString.
                String id = bill.getString("id");
                // 存在该单据的下游单据
                if (poOfSalOut.containsKey(id)) {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage
                            .append(ResManager.loadKDString("存在下游单据：", "ScpOrderUnConfirmValidator_0", "scm-scp-opplugin"))
                            .append(saloutstock.getDisplayName().getLocaleValue());
                    // Every bill number is followed by a '、' separator, so the last one leaves a
                    // trailing separator.
                    for (String salOutBillNos : poOfSalOut.get(id)) {
                        errorMessage.append(salOutBillNos).append('、');
                    }
                    // Dropping the final character removes that trailing separator. For example,
                    // numbers A and B build "…A、B、", which becomes "…A、B".
                    this.addErrorMessage(extendedDataEntity,
                            errorMessage.subSequence(0, errorMessage.length() - 1).toString());
                }
            }
        }
    }
}
