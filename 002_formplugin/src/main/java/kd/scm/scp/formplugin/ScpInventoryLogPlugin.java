/*
 * Lists the inventory change records for one supplier and material, optionally narrowed to one
 * organization, newest first. When the form is created, afterCreateNewData reads the ids passed in
 * the show parameters and calls the three-argument fillEntryData. That method queries
 * scp_inventorylog_record and fills one grid row per record in a single batch.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 供应商库存更新记录
 */
public class ScpInventoryLogPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The supplier and material parameters must be present and boxed as Long, because the
        // casts unbox them; org may be absent.
        long supplier = (long) formShowParameter.getCustomParam("supplier");
        long material = (long) formShowParameter.getCustomParam("material");
        Object org = formShowParameter.getCustomParam("org");
        fillEntryData(supplier, material, org);
    }

    public void fillEntryData(long supplierId, long materialId) {
        fillEntryData(supplierId, materialId, null);
    }

    private void fillEntryData(long supplierId, long materialId, Object orgId) {
        TableValueSetter vs = new TableValueSetter();
        QFilter filter = new QFilter("supplier.id", QCP.equals, supplierId);
        filter.and("material.id", QCP.equals, materialId);
        // With a null org the filter keeps only supplier and material, so records from every
        // organization match; the public two-argument overload always does this.
        if(orgId != null){
            filter.and("org.id", QCP.equals, orgId);
        }
        DynamicObjectCollection logRecord = QueryServiceHelper.query("scp_inventorylog_record", "operation,modifier,updatetime", new QFilter[]{filter}, "updatetime desc");
        // Row index i follows query order, so the grid keeps the newest-first sort.
        for(int i = 0;i<logRecord.size();i++){
            vs.set("operation", logRecord.get(i).get("operation"), i);
            vs.set("updatetime",logRecord.get(i).get("updatetime"),i);
            vs.set("modifier",logRecord.get(i).get("modifier"),i);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow("entryentity", vs);
    }
}
