// Stand-in for the vendor module's invoice cloud: records what is sent, keeps the invoices it holds, answers from them.
package kd.scm.common.invcloud;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.scm.common.invcloud.bean.InvoiceData;
import kd.scm.common.invcloud.bean.ValidateInvocieRespParam;
import kd.scm.common.invcloud.enums.InvCheckStatusEnum;
import host.Outside;
import host.Session;
import host.Store;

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
        List<Map<String, Object>> held = AwsInvoiceCloudServiceHelper.held();
        for (DynamicObject row : cloudEntries(invoice)) {
            if (held.stream().noneMatch(h -> row.getString("invserialnum").equals(h.get("serialNo")))) {
                held.add(saved(row));
            }
        }
        return new InvoiceCloudResp("0000", "saved");
    }

    /** The invoice the cloud keeps of a saved row: what the row gives of it. */
    private static Map<String, Object> saved(DynamicObject row) {
        Map<String, Object> invoice = new LinkedHashMap<>();
        String[][] fields = {{"serialNo", "invserialnum"}, {"invoiceCode", "invcode"}, {"invoiceNo", "invno"}, {"invoiceDate", "invdate"},
            {"amount", "invoiceamount"}, {"taxAmount", "invtax"}, {"totalAmount", "invamount"}, {"checkCode", "invid"},
            {"checkStatus", "invcheckstatus"}, {"buyerName", "reccompany"}, {"salerName", "invcompany"}, {"remark", "invremark"},
            {"currencyId", "invcurr"}};
        for (String[] f : fields) {
            invoice.put(f[0], host.Values.plain(row.get(f[1])));
        }
        DynamicObject type = row.get("invoicetype") instanceof DynamicObject ? row.getDynamicObject("invoicetype") : null;
        DynamicObject stored = type == null ? null : Store.load("bd_invoicetype", type.getPkValue());
        invoice.put("invoiceType", stored != null ? stored.getString("number") : type == null ? null : type.getString("number"));
        return invoice;
    }

    public static void deleteInvoice(DynamicObject invoice) {
        List<Map<String, Object>> rows = cloudRows(invoice);
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("billno", invoice.getString("billno"));
        request.put("rows", rows);
        Outside.record("invoice cloud", "deleteInvoice", request);
        for (Map<String, Object> row : rows) {
            AwsInvoiceCloudServiceHelper.held().removeIf(h -> row.get("invserialnum").equals(h.get("serialNo")));
        }
    }

    private static List<Map<String, Object>> cloudRows(DynamicObject invoice) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : cloudEntries(invoice)) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("invserialnum", row.getString("invserialnum"));
            r.put("invcode", row.getString("invcode"));
            r.put("invno", row.getString("invno"));
            rows.add(r);
        }
        return rows;
    }

    /** The invoice's rows that came from the invoice cloud (invsource "1"). */
    private static List<DynamicObject> cloudEntries(DynamicObject invoice) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity")) {
            if ("1".equals(row.getString("invsource"))) {
                rows.add(row);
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

    /** Opens the cloud's viewer of the invoices with these serial numbers: it lists those it holds. */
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
        if ("viewInvoice".equals(action)) {
            page.getCustomParams().put("invoices", AwsInvoiceCloudServiceHelper.invoices(serialNos));
        }
        page.getOpenStyle().setShowType(ShowType.Modal);
        page.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(page);
    }

    /**
     * Has the cloud check the invoices of the rows: one answer per row, from the invoice it holds under the
     * row's serial number; one it does not hold, or whose check status is "failed", does not pass.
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
            List<InvoiceData> held = AwsInvoiceCloudServiceHelper.invoices(Collections.singleton(row.getString("invserialnum")));
            ValidateInvocieRespParam answer = new ValidateInvocieRespParam();
            answer.setInvoiceNo(row.getString("invno"));
            if (held.isEmpty()) {
                answer.setMsg("invoice " + answer.getInvoiceNo() + " is not in the invoice cloud");
            } else if (InvCheckStatusEnum.fromVal(held.get(0).getCheckStatus()) == InvCheckStatusEnum.FAIL) {
                answer.setMsg("invoice " + answer.getInvoiceNo() + " failed the invoice cloud's check");
            } else {
                InvoiceData invoice = held.get(0);
                answer.setPass(true);
                answer.setMsg("");
                answer.setSerialNo(invoice.getSerialNo());
                answer.setInvoiceCode(invoice.getInvoiceCode());
                answer.setInvoiceNo(invoice.getInvoiceNo());
                answer.setTotalAmount(invoice.getTotalAmount());
                answer.setInvoiceAmount(invoice.getAmount());
                answer.setTotalTaxAmount(invoice.getTaxAmount());
                answer.setCheckCode(invoice.getCheckCode());
                answer.setBuyerName(invoice.getBuyerName());
                answer.setSalerName(invoice.getSalerName());
            }
            answers.add(answer);
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("billno", invoiceBill.getString("billno"));
        request.put("rows", sent);
        Outside.record("invoice cloud", "check", request);
        return answers;
    }
}
