/*
 * At the end of the save transaction, passes every saved invoice to RelateInvoiceWriteBackUtil
 * with ADD_OP and the from_invoice_op source tag. The entryentity1 quantity, amount and source
 * fields added in onPreparePropertys are loaded so they are present on the invoices handed to that
 * call.
 */
package kd.scm.scp.opplugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

/**
 * 保存时回写关联单据的发票数量和金额
 */
public class ScpInvoiceSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entryentity1.qty1");
        e.getFieldKeys().add("entryentity1.taxamount1");
        e.getFieldKeys().add("entryentity1.poentryid1");
        e.getFieldKeys().add("entryentity1.srcbilltype1");
        e.getFieldKeys().add("entryentity1.srcentryid1");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] invoiceObjects = e.getDataEntities();
        // Runs for every operation key bound to this plugin; unlike the audit plugin, no key is
        // checked.
        RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects), RelateInvoiceWriteBackUtil.ADD_OP,
                "from_invoice_op");
    }
}
