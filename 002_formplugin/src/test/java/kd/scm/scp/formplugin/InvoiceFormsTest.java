/*
 * Runs the supplier invoice form, its list and the invoice-cloud import through ScriptRun scripts,
 * then checks the printed transcript, by step or whole, and the stored invoices through Store.
 * PARTNER and invoice() build the shared parts of each script: the user with its partner link and
 * invoice types 01 and 30, and an invoice head into which the caller splices its own fields.
 */
package kd.scm.scp.formplugin;

import kd.scm.scp.service.ScriptRun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Invoices through their forms, as the start runs them: the invoice form and list, and the invoice-cloud import. */
class InvoiceFormsTest {
    private static final String PARTNER = "'user':{'id':1001,'org':100},'data':{'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},"
            + "'bizpartner':{'id':400}}],'bd_invoicetype':[{'id':9601,'number':'01'},{'id':9602,'number':'30'}],";

    /**
     * extra must start with a comma, since it lands after the currency inside the record. The
     * billno suffix is id mod 10, so 8501 gives INV-1, and each invoice points at check CK-1
     * unless the caller replaces it.
     */
    private static String invoice(long id, String status, String extra) {
        return String.format("{'id':%d,'billno':'INV-%d','billstatus':'%s','checkbillno':'CK-1','org':{'id':100},"
                + "'supplier':{'id':300,'bizpartner':{'id':400}},'curr':{'id':1,'$entity':'bd_currency','priceprecision':2}%s}",
                id, id % 10, status, extra);
    }

    @Test
    void invoiceFormRecalculatesViewsAndLogsAndTheListRevokes() {
        // Fields in order: quantity, tax rate, price, taxed price, amount, tax and taxed amount,
        // then the check's price, taxed price, amount and taxed amount, then discount type and
        // rate.
        String row = "{'id':%d,'qty1':%s,'taxrate1':13,'price1':%s,'taxprice1':%s,'amount1':%s,'tax1':%s,'taxamount1':%s,'actcheckprice':%s,"
                + "'actchecktaxprice':%s,'actcheckamount':%s,'actchecktaxamount':%s,'discounttype1':'%s','dctrate1':%s}";
        // Row 8512 bills 183.06 taxed, but its check side is 203.4; the seeded head 205.66 is 22.6
        // plus 183.06. The entryentity row has type 30. 8502 is audited, has an ftp address and,
        // through the replace, points at CK-2, whose id is 8002.
        String printed = ScriptRun.run("{'params':{'invcloud':false}," + PARTNER
                + "'scp_check':[{'id':8001,'billno':'CK-1','billstatus':'C'},{'id':8002,'billno':'CK-2','billstatus':'C'}],'scp_invoice':["
                + invoice(8501, "A", ",'invaddress':'https://inv.example/1.pdf','sumtaxamount':205.66,'entryentity1':["
                        + String.format(row, 8511, 2, 10, 11.3, 20, 2.6, 22.6, 10, 11.3, 20, 22.6, "", 0) + ","
                        + String.format(row, 8512, 10, 22.22, 25.11, 162, 21.06, 183.06, 20, 22.6, 180, 203.4, "A", 10) + "],"
                        + "'entryentity':[{'id':8521,'invoicetype':{'id':9602,'number':'30'}}]")
                + "," + invoice(8502, "C", ",'invaddress':'ftp://x'").replace("CK-1", "CK-2") + "]},"
                + "'steps':[{'open':'scp_invoice','pk':8501},{'select':'entryentity1','rows':[0]},"
                + "{'operation':'deleteentry','options':{'entry':'entryentity1'}},{'set':'invoiceamount','value':50,'row':0},{'click':'bar_viewinvoice'},{'operation':'inputdellog'},{'close':true},"
                + "{'open':'scp_invoice','pk':8502},{'click':'bar_viewinvoice'},{'close':true},"
                + "{'open':'scp_invoice','list':true},{'hyperlink':'checkbillno','row':1},{'view':'scp_invoice','select':'list','ids':[8502]},"
                + "{'view':'scp_invoice','click':'bar_revoke'}]}");
        // a deleted row leaves the head
        assertTrue(ScriptRun.step(printed, 3).contains("value: sumtaxamount = 203.4"), printed);
        // a proforma invoice's untaxed amount is its whole amount, with no tax
        assertTrue(ScriptRun.step(printed, 4).contains("value: invamount[0] = 50\nvalue: invtax[0] = 0"), printed);
        assertTrue(printed.contains("url: https://inv.example/1.pdf") && !printed.contains("url: ftp"), printed);
        // Printed for 8502, whose ftp address is not opened, while the https address of 8501 is.
        assertTrue(printed.contains("发票下载地址为空或无效"), printed);
        assertTrue(printed.contains("{\"formId\":\"scp_invloginfo\"") && printed.contains("\"ENTRY_KEY\":\"scp_invoice\""), printed);
        // The hyperlink on list row 1, invoice 8502, opens its check CK-2 by id 8002.
        assertTrue(printed.contains("{\"formId\":\"scp_check\",\"pk\":8002"), printed);
        // an audited invoice is unaudited
        assertEquals("A", Store.load("scp_invoice", 8502L).getString("billstatus"));
    }

    @Test
    void invoiceCloudImportAndCheck() {
        // Cloud invoice template: serial, number, code, type, untaxed, tax and total amounts, and
        // the cloud's check status.
        String cloud = "{'serialNo':'%s','invoiceNo':'%s','invoiceCode':'C01','invoiceType':'%s','amount':%s,'taxAmount':%s,'totalAmount':%s,'checkStatus':'%s'}";
        // SN-2 has type 99, which the seeded types do not hold, and cloud check status 2; SN-3 is
        // of type 30. The invoice already holds a blank row and a cloud-sourced row for N009,
        // whose serial SN-9 the cloud does not list.
        String printed = ScriptRun.run("{'params':{'invcloud':true,'invcloud.invoices':[" + String.format(cloud, "SN-1", "N001", "01", 20, 2.6, 22.6, 0) + ","
                + String.format(cloud, "SN-2", "N002", "99", 5, 0.65, 5.65, 2) + "," + String.format(cloud, "SN-3", "P003", "30", 10, 0, 10, 0) + "]},"
                + PARTNER + "'scp_invoice':[" + invoice(8501, "A", ",'entryentity':[{'id':8521,'invremark':'blank'},"
                + "{'id':8522,'invsource':'1','invserialnum':'SN-9','invcode':'C01','invno':'N009','invamount':5,'invcheckstatus':'0','invoicetype':{'id':9601,'number':'01'}}]") + "]},"
                + "'steps':[{'open':'scp_invoice','pk':8501},{'operation':'selectinvoice'},"
                + "{'answer':'closed','action':'selectinvoice','data':{'serialNos':'SN-1,SN-2'}},{'operation':'selectinvoice'},"
                + "{'answer':'closed','action':'selectinvoice','data':{'serialNos':'SN-3'}},{'operation':'save'},"
                + "{'operation':'validateallinvoice'}]}");
        // a proforma invoice does not go with the others
        assertTrue(printed.contains("tip: 形式发票和非形式发票不可同时录入。"), printed);
        // the blank row goes, the cloud's invoices come in (an unknown type as 01); the check passes the one the cloud
        // holds unchecked and names the one it does not hold and the one it failed
        DynamicObjectCollection rows = Store.load("scp_invoice", 8501L).getDynamicObjectCollection("entryentity");
        // Check statuses in row order after the save and check; the blank row is gone and SN-3 was
        // refused, so three rows remain.
        assertEquals("[0, 1, 2]", rows.stream().map(row -> row.getString("invcheckstatus")).collect(Collectors.toList()).toString());
        assertTrue(printed.contains("发票号码为:N009的发票查验不通过") && printed.contains("发票号码为:N002的发票查验不通过"), printed);
        // 9601 is the seeded 01 type, the one the unknown type 99 is stored as.
        assertEquals(9601L, rows.get(2).getDynamicObject("invoicetype").getPkValue());
    }
}
