// Stand-in for the vendor module's invoice cloud: records what is sent, keeps the invoices saved there, answers from the request.
package kd.scm.common.invcloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.invcloud.bean.InvoiceCloudResp;
import kd.scm.common.invcloud.bean.ValidateInvocieRespParam;
import host.Outside;
import host.Session;

public class InvoiceCloudHelper {
    /** The invoice's rows that came from the invoice cloud (invsource "1"); nothing is sent when there are none. */
    public static InvoiceCloudResp invoiceSave(DynamicObject invoice) {
        List<Map<String, Object>> rows = cloudRows(invoice);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("billno", invoice.getString("billno"));
        request.put("rows", rows);
        Outside.record("invoice cloud", "invoiceSave", request);
        for (Map<String, Object> row : rows) {
            if (String.valueOf(row.get("invserialnum")).trim().isEmpty()) {
                return new InvoiceCloudResp("1001", "invoice " + row.get("invno") + " has no serial number in the invoice cloud");
            }
        }
        Outside.held("invoice cloud", "invoice").addAll(rows);
        return new InvoiceCloudResp("0000", "saved");
    }

    public static void deleteInvoice(DynamicObject invoice) {
        List<Map<String, Object>> rows = cloudRows(invoice);
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("billno", invoice.getString("billno"));
        request.put("rows", rows);
        Outside.record("invoice cloud", "deleteInvoice", request);
        for (Map<String, Object> row : rows) {
            Outside.held("invoice cloud", "invoice").removeIf(r -> r.get("invserialnum").equals(row.get("invserialnum")));
        }
    }

    private static List<Map<String, Object>> cloudRows(DynamicObject invoice) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity")) {
            if ("1".equals(row.getString("invsource"))) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("invserialnum", row.getString("invserialnum"));
                r.put("invcode", row.getString("invcode"));
                r.put("invno", row.getString("invno"));
                rows.add(r);
            }
        }
        return rows;
    }

    /** Whether the organisation uses the invoice cloud: the script's "invcloud.<orgId>" parameter, else "invcloud". */
    public static boolean hasInvCloudConfig(DynamicObject org) {
        Object v = org == null ? null : Session.params.get("invcloud." + org.getPkValue());
        return Boolean.parseBoolean(String.valueOf(v == null ? Session.params.get("invcloud") : v));
    }

    /** Opens the cloud's invoice picker; what it hands back reaches the plug-in's closed callback under the key. */
    public static void showSelectedInvoicePage(AbstractFormPlugin plugin, IDataModel model, String closeCallBackKey, Set<String> serialNos) {
        showCloudPage(plugin, model, "selectInvoice", "invcloud_selectinvoice", serialNos, closeCallBackKey);
    }

    /** Opens the cloud's viewer of the invoices with these serial numbers. */
    public static void showInvoiceList(AbstractFormPlugin plugin, IDataModel model, Set<String> serialNos, String actionId) {
        showCloudPage(plugin, model, "viewInvoice", "invcloud_viewinvoice", serialNos, actionId);
    }

    private static void showCloudPage(AbstractFormPlugin plugin, IDataModel model, String action, String formId, Set<String> serialNos,
            String actionId) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("org", host.Values.plain(model.getValue("org")));
        request.put("serialNos", new ArrayList<>(serialNos));
        Outside.record("invoice cloud", action, request);
        FormShowParameter page = new FormShowParameter();
        page.setFormId(formId);
        page.getCustomParams().putAll(request);
        page.getOpenStyle().setShowType(ShowType.Modal);
        page.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(page);
    }

    /**
     * Has the cloud check the invoices of the rows: one answer per row, passed when the row names an invoice
     * code and number with a non-zero amount; the answer echoes the row (serial number made from code and
     * number when the row has none).
     */
    public static List<ValidateInvocieRespParam> check(DynamicObject invoiceBill, List<DynamicObject> rows) {
        List<Map<String, Object>> sent = new ArrayList<>();
        List<ValidateInvocieRespParam> answers = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> r = new LinkedHashMap<>();
            for (String f : new String[] {"invserialnum", "invcode", "invno", "invamount", "invoiceamount", "invtax", "invid"}) {
                r.put(f, row.get(f));
            }
            sent.add(r);
            ValidateInvocieRespParam answer = new ValidateInvocieRespParam();
            answer.setInvoiceCode(row.getString("invcode"));
            answer.setInvoiceNo(row.getString("invno"));
            String serial = row.getString("invserialnum");
            answer.setSerialNo(serial.trim().isEmpty() ? answer.getInvoiceCode() + answer.getInvoiceNo() : serial);
            answer.setTotalAmount(row.getBigDecimal("invamount"));
            answer.setInvoiceAmount(row.getBigDecimal("invoiceamount"));
            answer.setTotalTaxAmount(row.getBigDecimal("invtax"));
            answer.setCheckCode(row.getString("invid"));
            answer.setBuyerName(row.getString("reccompany"));
            answer.setSalerName(row.getString("invcompany"));
            boolean complete = !answer.getInvoiceCode().trim().isEmpty() && !answer.getInvoiceNo().trim().isEmpty();
            answer.setPass(complete && answer.getTotalAmount().signum() != 0);
            answer.setMsg(answer.isPass() ? "" : complete ? "amount is zero" : "invoice code or number missing");
            answers.add(answer);
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("billno", invoiceBill.getString("billno"));
        request.put("rows", sent);
        Outside.record("invoice cloud", "check", request);
        return answers;
    }
}
