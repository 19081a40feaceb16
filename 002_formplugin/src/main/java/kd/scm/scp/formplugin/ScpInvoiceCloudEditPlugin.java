/*
 * Switches an invoice bill form between invoice-cloud mode and manual entry, and routes
 * invoice-cloud operations to handlers inherited from AbstractInvoiceCloudPlugin. After data
 * binding, the bill's org decides the mode. In cloud mode the cloud buttons and check status are
 * shown, the manual add-row, attachment and serial number controls are hidden, and the entry grid
 * is locked. After an operation finishes, its key selects the inherited handler. setExtensionData
 * lets an extension-point implementation add extra column values to a row being inserted from an
 * invoice.
 */
package kd.scm.scp.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.invcloud.InvoiceCloudHelper;
import kd.scm.common.invcloud.bean.InvoiceData;
import kd.scm.scp.formplugin.ext.ScpInvoiceCloudSupportImpl;
import kd.sdk.scm.scp.bean.InvoiceDataVo;
import kd.sdk.scm.scp.extpoint.IScpInvoiceCloudSupport;

/**
 * 发票云功能对接-发票号码录入插件
 */

public class ScpInvoiceCloudEditPlugin extends AbstractInvoiceCloudPlugin{

    //按钮标识
    private static final String BTN_SELECTINVOICE = "selectinvoice";
    private static final String BTN_VIEWINVOICE = "viewinvoice";
    private static final String BTN_VIEWSINGLEINV = "viewsingleinv";

    private static final String BTN_VALIDATEALLINVOICE = "validateallinvoice";

    private static final String INVADDROW = "invaddrow";

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject org = (DynamicObject) dataEntity.getDynamicObject("org");
        // The mode is decided again for each bill that is bound, so switching to a bill of another
        // org changes the layout.
        setVisible(InvoiceCloudHelper.hasInvCloudConfig(org));

        super.afterBindData(e);
    }

    private void setVisible(boolean isInvCloud) {
        getView().setVisible(isInvCloud, new String[]{BTN_SELECTINVOICE, BTN_VIEWINVOICE, BTN_VIEWSINGLEINV, BTN_VALIDATEALLINVOICE});
        getView().setVisible(isInvCloud, new String[]{"invcheckstatus"});

        getView().setVisible(!isInvCloud, new String[]{INVADDROW});
        getView().setVisible(!isInvCloud, new String[]{"invattachment"});
        getView().setVisible(!isInvCloud, new String[]{"invserialnum"});
        // In cloud mode the entry grid is disabled, so its rows cannot be edited by hand.
        getView().setEnable(!isInvCloud, new String[]{getEntryentitykey()});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Operation keys reuse the button key strings, so one constant serves both the toolbar
        // item and the switch below.
        final String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

        switch (operateKey) {
            case BTN_SELECTINVOICE:
                showSelectedInvoicePage();
                break;
            case BTN_VIEWINVOICE:
                showInvoiceList();
                break;
            case BTN_VIEWSINGLEINV:
                showInvoice();
                break;
            case BTN_VALIDATEALLINVOICE:
                validateInvoice();
                break;
            default:
                break;
        }

    }

    @Override
    protected String getCloseCallBackKey() {
        // Uses the same string as the select-invoice operation key.
        return "selectinvoice";
    }

    @Override
    protected String getEntryentitykey() {
        return "entryentity";
    }

    @Override
    protected void setExtensionData(TableValueSetter vs, InvoiceData invoiceVO, int insertRow) {

        IScpInvoiceCloudSupport defPlugin = new ScpInvoiceCloudSupportImpl();
        // The proxy wraps ScpInvoiceCloudSupportImpl as the default under the extension point key,
        // and callReplace runs the lambda with the implementation the proxy selects.
        PluginProxy<IScpInvoiceCloudSupport> proxy = PluginProxy.create(defPlugin, IScpInvoiceCloudSupport.class, "SCM_SCP_INVOICECLOUD_SUPPORT", null);
        proxy.callReplace(support -> {
            // The JSON round trip copies InvoiceData into the SDK type InvoiceDataVo by matching
            // field names, so the extension works only with the SDK bean.
            String json = JSON.toJSONString(invoiceVO);
            InvoiceDataVo invoiceDataVo = JSON.parseObject(json, InvoiceDataVo.class);
            Map<String, Object> extData = support.getExtensionData(invoiceDataVo);
            // Each map key is taken as a field name of the entry row, and its value is written
            // into the row being inserted; the lambda's null return is not used.
            for (Map.Entry<String, Object> entry : extData.entrySet()) {
                vs.set(entry.getKey(), entry.getValue(), insertRow);
            }
            return null;
        });

    }
}
