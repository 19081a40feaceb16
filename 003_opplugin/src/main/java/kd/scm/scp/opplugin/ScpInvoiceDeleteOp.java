/*
 * On invoice delete, detaches the deleted invoices from the check bills they reference and then
 * reverses the invoice quantity and amount write-back. It collects the distinct check bill numbers
 * from the invoices and loads the matching scp_check bills with three entry collections. For every
 * bill and invoice that share a number, it clears the invoice id from the sales and in-stock
 * entries and removes the invoice's row from the invoice entry. The changed bills are saved
 * through SRMStoreDataTraceHelper within the same transaction, before the write-back helper is
 * called.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.ORMUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

/**
 * 删除发票时，回写对账单
 */
public class ScpInvoiceDeleteOp extends AbstractOperationServicePlugIn {

    private static final String SALES_ENTRY = "materialentry";

    /**
     * Entry rows hold the invoice link under invoiceid plus a suffix: sales rows use invoiceid,
     * in-stock rows use invoiceid1, and invoice-entry rows use invoiceid2.
     */
    private static final String SALES_ENTRY_SUFFIX = "";

    private static final String INSTOCK_ENTRY = "entryentity1";

    private static final String INSTOCK_ENTRY_SUFFIX = "1";

    private static final String INVOICE_ENTRY = "entryentity2";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("checkbillno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("invoiceid");
        e.getFieldKeys().add("entryentity1.qty1");
        e.getFieldKeys().add("entryentity1.srcbilltype1");
        e.getFieldKeys().add("entryentity1.srcentryid1");
    }

    /**
     * 清空对账单关联的发票
     *
     * @param e 事务上下文
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] invoiceObjects = e.getDataEntities();
        switch (operationKey) {
            case "delete":
                // 获取单号集合
                List<String> checkBillNoList = new ArrayList<>();
                for (DynamicObject invoiceBillObject : invoiceObjects) {
                    String checkBillNo = invoiceBillObject.getString("checkbillno");
                    // Duplicates are skipped, so several invoices from one check bill cause a
                    // single load of that bill; the list keeps first-seen order.
                    if (!checkBillNoList.contains(checkBillNo)) {
                        checkBillNoList.add(checkBillNo);
                    }
                }

                // 获取单据
                DynamicObject[] checkcheckObjs = getCheckBillByBillNo(checkBillNoList);
                // Pairs every loaded bill with every deleted invoice by bill number, so one bill
                // can lose several invoices in one pass. The work grows with bills times invoices.
                for (DynamicObject checkBill : checkcheckObjs) {
                    String checkBillNo = checkBill.getString("billno");
                    for (DynamicObject invoiceBill : invoiceObjects) {
                        String checkNo = invoiceBill.getString("checkbillno");
                        if (checkBillNo.equals(checkNo)) {
                            // 如果对账单编号一样，则获取发票id
                            String invoiceKey = invoiceBill.getString("invoiceid");

                            clearEntryInvoiceKey(checkBill, invoiceKey, SALES_ENTRY, SALES_ENTRY_SUFFIX);

                            clearEntryInvoiceKey(checkBill, invoiceKey, INSTOCK_ENTRY, INSTOCK_ENTRY_SUFFIX);

                            clearInvoiceEntry(checkBill, invoiceKey);
                        }
                    }
                }
                // Saving is skipped when no check bill was found, but the write-back below still
                // runs for all deleted invoices.
                if (checkcheckObjs.length > 0) {
                    SRMStoreDataTraceHelper.saveStoreData(checkcheckObjs);
                }
                RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects), RelateInvoiceWriteBackUtil.DEL_OP,
                        "from_check_op");
                break;
            default:
                break;
        }
    }

    /**
     * 根据单号获取单据
     *
     * @param billNoList 单号
     * @return 对账单
     */
    private DynamicObject[] getCheckBillByBillNo(List<String> billNoList) {
        // Builds a condition of the form billno -> {in: list} for ORMUtil.load.
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", billNoList);
        params.put("billno", idMap);
        // Starts with the header fields and appends each entry's fields, so all three collections
        // are filled for the clearing steps.
        String selectfields = DynamicObjectUtil.getSelectfields("scp_check", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", SALES_ENTRY, false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", INSTOCK_ENTRY, false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", INVOICE_ENTRY, false);
        return ORMUtil.load("scp_check", selectfields, params);
    }

    /**
     * 清除对账单的发票关联
     *
     * @param checkObject 对账单
     * @param invoiceKey 发票id
     * @param entryKey 单据体标识
     * @param suffix 后缀
     */
    private void clearEntryInvoiceKey(DynamicObject checkObject, String invoiceKey, String entryKey, String suffix) {
        // Nulls the link on every row whose id equals invoiceKey and leaves rows linked to other
        // invoices untouched. For example, entryKey entryentity1 with suffix 1 reads and clears
        // invoiceid1.
        DynamicObjectCollection entrys = checkObject.getDynamicObjectCollection(entryKey);
        for (DynamicObject entry : entrys) {
            String invoiceId = entry.getString("invoiceid" + suffix);
            if (!invoiceKey.equals(invoiceId)) {
                continue;
            }
            entry.set("invoiceid" + suffix, null);
        }
    }

    /**
     * 删除关联的发票id
     *
     * @param checkObject 对账单
     * @param invoiceKey 发票id
     */
    private void clearInvoiceEntry(DynamicObject checkObject, String invoiceKey) {
        DynamicObjectCollection invoiceEntrys = checkObject.getDynamicObjectCollection(INVOICE_ENTRY);
        // Removes only the first row whose invoiceid2 matches and then returns at once, so the
        // loop never continues over a collection it has just changed; i holds that row's position.
        int i = 0;
        for (DynamicObject invoiceEntry : invoiceEntrys) {
            String invoiceId = invoiceEntry.getString("invoiceid2");
            if (invoiceKey.equals(invoiceId)) {
                invoiceEntrys.remove(i);
                return;
            }
            i++;
        }
    }

}
