/*
 * Dialog plugin that offers a fixed set of order-related fields and returns the user's chosen
 * fields to the calling form. When new data is created, it fills the field entry with one row per
 * field. On the confirm operation, it joins the display names and the field numbers of the
 * selected rows into two comma-separated strings, returns them to the parent view and closes the
 * dialog. Both strings are built from the same selected rows in the same order, so their values
 * stay matched by position.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * description: 
 *      供应链协同字段插件
 **/
public class ScpSelectOrderFieldPlugin extends AbstractFormPlugin {
    private static final String CONFIRM = "confirm";
    private static final String FIELDENTRY = "fieldentry";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 绑定数据
        this.bindData();
    }

    private void bindData() {
        this.initFieldInfo();
    }

    private void initFieldInfo() {

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 创建模型数据的的填充器，构造原理为，直接复制对应属性，而不是指定索引器关联其对应关系
        TableValueSetter ts = new TableValueSetter();
        int i = 0;
        // TreeMap orders the rows by field number, not by insertion order: billdate, billno,
        // material, pobillno, project, trace.
        Map<String, String> fieldMap = new TreeMap<>();
        fieldMap.put("pobillno", ResManager.loadKDString("订单号", "ScpSelectOrderFieldPlugin_0", "scm-scp-formplugin"));
        fieldMap.put("material", ResManager.loadKDString("商品编码", "ScpSelectOrderFieldPlugin_1", "scm-scp-formplugin"));
        fieldMap.put("billno", ResManager.loadKDString("入库/收货单号", "ScpSelectOrderFieldPlugin_2", "scm-scp-formplugin"));
        fieldMap.put("billdate", ResManager.loadKDString("入库/收货日期", "ScpSelectOrderFieldPlugin_3", "scm-scp-formplugin"));
        fieldMap.put("project", ResManager.loadKDString("项目号", "ScpSelectOrderFieldPlugin_4", "scm-scp-formplugin"));
        fieldMap.put("trace", ResManager.loadKDString("跟踪号", "ScpSelectOrderFieldPlugin_5", "scm-scp-formplugin"));
        for (Map.Entry<String, String> fieldMapEntry : fieldMap.entrySet()) {
            // The shared index i puts each name and its number into the same new row.
            ts.set("fieldname", fieldMapEntry.getValue(), i);
            ts.set("fieldnumber", fieldMapEntry.getKey(), i);
            ++i;
        }
        // All six rows are created in one batch from the setter.
        model.batchCreateNewEntryRow("fieldentry", ts);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        // Only the confirm operation is handled. It runs before the operation itself, and the
        // operation is not cancelled here.
        switch (operateKey) {
            case CONFIRM:
                confirmSelectFields();
                break;
            default:
                break;
        }
    }

    /**
     * description: 选择完字段后，点击确认通过view的returnDataToParent将字段传递到父界面
     *
     */
    public void confirmSelectFields() {
        StringBuilder fieldNameSb = new StringBuilder();
        StringBuilder fieldNumberSb = new StringBuilder();

        IDataModel model = this.getModel();
        EntryGrid fieldEntry = this.getView().getControl(FIELDENTRY);
        // With no selected rows, both strings stay empty and empty values are still returned to
        // the parent.
        int[] selectRows = fieldEntry.getSelectRows();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject fieldObject = model.getEntryRowEntity(FIELDENTRY, selectRows[i]);

            // A comma goes only before the second and later values; for example, selecting the
            // material and trace rows gives the field numbers "material,trace".
            if (fieldNameSb.length() > 0) {
                fieldNameSb.append(',').append(fieldObject.get("fieldname"));
            } else {
                fieldNameSb.append(fieldObject.get("fieldname"));
            }

            if (fieldNumberSb.length() > 0) {
                fieldNumberSb.append(',').append(fieldObject.get("fieldnumber"));
            } else {
                fieldNumberSb.append(fieldObject.get("fieldnumber"));
            }
        }

        IFormView view = this.getView();
        Map<String, Object> returnData = new HashMap<>(2);
        returnData.put("fieldName", fieldNameSb.toString());
        returnData.put("fieldNumber", fieldNumberSb.toString());
        view.returnDataToParent(returnData);
        view.close();
    }
}
