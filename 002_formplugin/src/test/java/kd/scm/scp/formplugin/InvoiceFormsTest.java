package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import host.Launcher;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Invoices through their forms, as the start runs them: the invoice form and list, and the invoice-cloud import. */
class InvoiceFormsTest {
    private static final String PARTNER = "'user':{'id':1001,'org':100},'data':{'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},"
            + "'bizpartner':{'id':400}}],'bd_invoicetype':[{'id':9601,'number':'01'},{'id':9602,'number':'30'}],";

    private static String run(String script) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).run(script.replace('\'', '"'));
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String invoice(long id, String status, String extra) {
        return String.format("{'id':%d,'billno':'INV-%d','billstatus':'%s','checkbillno':'CK-1','org':{'id':100},"
                + "'supplier':{'id':300,'bizpartner':{'id':400}},'curr':{'id':1,'$entity':'bd_currency','priceprecision':2}%s}",
                id, id % 10, status, extra);
    }

    @Test
    void invoiceFormViewsAndLogsAndTheListRevokes() {
        String printed = run("{'params':{'invcloud':false}," + PARTNER
                + "'scp_check':[{'id':8001,'billno':'CK-1','billstatus':'C'}],'scp_invoice':["
                + invoice(8501, "A", ",'invaddress':'https://inv.example/1.pdf'") + "," + invoice(8502, "C", ",'invaddress':'ftp://x'") + "]},"
                + "'steps':[{'open':'scp_invoice','pk':8501},{'click':'bar_viewinvoice'},{'operation':'inputdellog'},{'close':true},"
                + "{'open':'scp_invoice','pk':8502},{'click':'bar_viewinvoice'},{'close':true},"
                + "{'open':'scp_invoice','list':true},{'hyperlink':'checkbillno','row':0},{'view':'scp_invoice','select':'list','ids':[8502]},"
                + "{'view':'scp_invoice','click':'bar_revoke'},{'view':'scp_invoice','select':'list','ids':[8502]},"
                + "{'view':'scp_invoice','click':'bar_revoke'}]}");
        assertTrue(printed.contains("url: https://inv.example/1.pdf") && !printed.contains("url: ftp"), printed);
        assertTrue(printed.contains("发票下载地址为空或无效"), printed);
        assertTrue(printed.contains("{\"formId\":\"scp_invloginfo\"") && printed.contains("\"ENTRY_KEY\":\"scp_invoice\""), printed);
        assertTrue(printed.contains("{\"formId\":\"scp_check\",\"pk\":8001"), printed);
        // an audited invoice is unaudited; a draft cannot be taken back further
        assertTrue(printed.contains("unaudit succeeded") && printed.contains("unsubmit needs B"), printed);
        assertEquals("A", Store.load("scp_invoice", 8502L).getString("billstatus"));
    }

    @Test
    void invoiceCloudImportAndCheck() {
        String cloud = "{'serialNo':'%s','invoiceNo':'%s','invoiceCode':'C01','invoiceType':'%s','amount':%s,'taxAmount':%s,'totalAmount':%s}";
        run("{'params':{'invcloud':true,'invcloud.invoices':[" + String.format(cloud, "SN-1", "N001", "01", 20, 2.6, 22.6) + ","
                + String.format(cloud, "SN-2", "N002", "99", 5, 0.65, 5.65) + "]}," + PARTNER
                + "'scp_invoice':[" + invoice(8501, "A", ",'entryentity':[{'id':8521,'invremark':'blank'}]") + "]},"
                + "'steps':[{'open':'scp_invoice','pk':8501},{'operation':'selectinvoice'},"
                + "{'answer':'closed','action':'selectinvoice','data':{'serialNos':'SN-1,SN-2'}},{'operation':'save'},"
                + "{'operation':'validateallinvoice'}]}");
        // the blank row goes, the cloud's invoices come in (an unknown type as 01) and pass the check
        DynamicObjectCollection rows = Store.load("scp_invoice", 8501L).getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        for (DynamicObject row : rows) {
            assertEquals("1", row.getString("invcheckstatus"), rows.toString());
        }
        assertEquals("N002", rows.get(1).getString("invno"));
    }
}
