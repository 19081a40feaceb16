/*
 * Runs two scripted panels for user 1001, who holds orgs 100 and 101. The VMI panel counts
 * suppliers' inventory against inventory-level plans, turns ticked rows into a replenishment
 * request, and syncs stock. The inventory panel saves edited stock quantities and writes a log
 * record for each change. `USER` leaves the `data` object open, so each script appends its own
 * tables and closes it before `steps`. `step` counts the steps from one.
 */
package kd.scm.scp.formplugin;

import static kd.scm.scp.service.ScriptRun.run;
import static kd.scm.scp.service.ScriptRun.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Jobs 1 and 2: the VMI panel with its replenishment, and the supplier's stock panel with its log. */
class StockPanelsTest {
    /**
     * Suppliers 300 and 301 share partner 400, so both belong to the user. Only 300 has stock rows
     * in the first test, and this is what makes the sync of 301 fail. Unit 10 is "pcs" with
     * precision 0.
     */
    private static final String USER = "'user':{'id':1001,'org':100,'orgs':[100,101]},'params':{'scmconfig':'CQ'},"
            + "'data':{'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},'bizpartner':{'id':400}}],"
            + "'bd_supplier':[{'id':300,'name':'Sup','bizpartner':{'id':400}},{'id':301,'name':'Sup2','bizpartner':{'id':400}}],'bd_measureunits':[{'id':10,'name':'pcs','precision':0}],"
            + "'bos_org':[{'id':100,'name':'Inv','status':'C','enable':'1','fispurchase':'1'},"
            + "{'id':101,'name':'Pur','status':'C','enable':'1','fispurchase':'1'}],";

    /**
     * Builds an inventory-level row for org 100 with plan type B and a fixed validity window.
     * Callers pass "0" for any id that is not part of the plan's dimension: material-level plans
     * pass warehouse and group as "0", and group-level plans pass material as "0".
     */
    private static String level(String material, String warehouse, String group, int min, int max) {
        return "{'bos_org':{'id':100},'bd_material':{'id':" + material + "},'bd_warehouse':{'id':" + warehouse + "},"
                + "'bd_materialgroup':{'id':" + group + "},'min':" + min + ",'max':" + max
                + ",'plantype':'B','datestart':'2026-01-01','dateend':'2027-12-31'}";
    }

    /**
     * The id doubles as the master id, and the base unit is always 10.
     */
    private static String material(int id, String name) {
        return "{'id':" + id + ",'masterid':" + id + ",'name':'" + name + "','baseunit':{'id':10},'status':'C','enable':'1'}";
    }

    /**
     * Builds a `pur_iminventory` row of supplier 300, material group 50 and org 100, in unit 10.
     */
    private static String stock(int material, int warehouse, int qty) {
        return "{'supplier':{'id':300,'bizpartner':{'id':400}},'bizpartner':{'id':400},'material':{'id':" + material + "},"
                + "'materialgroup':{'id':50},'recorg':{'id':100},'warehouse':{'id':" + warehouse + "},'unit':{'id':10},"
                + "'qty':" + qty + ",'updatetime':'2026-12-01'}";
    }

    @Test
    void vmiPanelCountsStockAgainstItsLevelsAndReplenishesTheTickedRows() {
        // The shared prefix of both plan dimensions opens `entryentity` with `bos_org`. Callers
        // add the other association objects and close it with "]}".
        String dimension = "'status':'C','enable':'1','entryentity':[{'associationobject':{'id':'bos_org'}},";
        // Step 1 expects two shortages and one excess. Washer (99) has no material-level plan and
        // falls to its group 50. Its stock of 3+4=7 lies below the summed warehouse levels of
        // 4+6=10 to 8+12=20. Bolt's 3 is under its minimum of 5, and Nut's 15 is over its maximum
        // of 10. Step 3 ticks a set containing the excess row and is refused. Steps 4–11
        // replenish, pick an org, edit the request and submit it. Steps 12–13 sync stock.
        String printed = run("{" + USER
                + "'bd_material':[" + material(99, "Washer") + "," + material(700, "Bolt") + "," + material(701, "Nut") + "],"
                + "'bd_materialpurchaseinfo':[{'masterid':{'id':99},'purchaseunit':{'id':10}},{'masterid':{'id':700},'purchaseunit':{'id':10}}],"
                + "'bd_materialgroup':[{'id':50}],'msplan_plan_dimension':[{'id':6501," + dimension + "{'associationobject':{'id':'bd_material'}}]},"
                + "{'id':6502," + dimension + "{'associationobject':{'id':'bd_materialgroup'}},{'associationobject':{'id':'bd_warehouse'}}]}],"
                + "'msplan_invlevel':[{'status':'C','enable':'1','dimension':{'id':6501},'entryentity':["
                + level("700", "0", "0", 5, 20) + "," + level("701", "0", "0", 2, 10) + "]},"
                + "{'status':'C','enable':'1','dimension':{'id':6502},'entryentity':["
                + level("0", "900", "50", 4, 8) + "," + level("0", "901", "50", 6, 12) + "]}],"
                + "'pur_iminventory':[" + stock(99, 900, 3) + "," + stock(99, 901, 4) + "," + stock(700, 900, 3) + "," + stock(701, 900, 15) + "]},"
                + "'steps':[{'open':'scp_vmipanel'},{'select':'entryentity','rows':[1,2]},{'click':'barrep','operation':'replenishreq'},"
                + "{'select':'entryentity','rows':[0,1]},{'click':'barrep','operation':'replenishreq'},"
                + "{'select':'entryentity','rows':[1]},{'click':'btnok'},{'set':'qty','value':6,'row':0},{'select':'entryentity','rows':[0]},"
                + "{'set':'material','value':701,'row':1},{'operation':'submit'},"
                + "{'click':'updatainv','operation':'updatainv','view':'scp_vmipanel'},{'answer':'Yes','callback':'updatainv'}]}");
        // the washer's stock of 7 lies below the levels of its group's two warehouses together (10 to 20)
        assertTrue(step(printed, 1).contains("outnum = 2") && step(printed, 1).contains("excessnum = 1"), printed);
        // an excess row is not replenished
        assertTrue(step(printed, 3).contains("message: 选中行存在超量，请重新选择") && !step(printed, 3).contains("scp_purorgs"), printed);
        // No request is seeded, so index 0 is the one built by the replenishment steps. Its
        // billstatus B follows from the submit step.
        DynamicObject request = Store.all("scp_replenishreq").get(0);
        assertEquals("B", request.getString("billstatus"));
        // Org 101 is the second org in `USER`, matching row 1 ticked before `btnok`.
        assertEquals(101L, request.getLong("org.id"));
        DynamicObject row = request.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("Washer", row.getString("materialname"));
        // The quantity of 6 set on row 0 stays 6 in the base unit because the purchase unit and
        // the base unit are both 10.
        assertEquals(0, new BigDecimal(6).compareTo(row.getBigDecimal("baseqty")));
        // The script never sets a delivery date, so it must be filled in by the form.
        assertNotNull(row.getDate("deliverdate"));
        // a material changed on another row than the current one names that row
        assertEquals("Nut", request.getDynamicObjectCollection("entryentity").get(1).getString("materialname"));
        // the stock sync of the user's suppliers names the one whose sync failed
        assertTrue(step(printed, 13).contains("error notification: 库存同步失败：no stock rows of supplier [301]"), printed);
    }

    /**
     * The edits follow in order. The panel refuses -1 on row 0, then accepts 12 on row 0 and 2.5
     * on row 1. The log of row 1 is opened. The last step names the panel's view, because the log
     * form is then open, and sets row 2, which has no unit and no stored quantity.
     */
    @Test
    void changedStockIsSavedAndLoggedWithItsFraction() {
        // These are the fields shared by the first two stock rows. Row 6003 is written out without
        // them, so it has no unit and no `inventoryqty`.
        String stock = "'bizpartner':{'id':400},'org':{'id':100},'supplier':{'id':300},'unit':{'id':10}";
        String printed = run("{" + USER
                + "'pur_stock':[{'id':6001," + stock + ",'material':{'id':700},'inventoryqty':10,'updatetime':'2026-12-01'},"
                + "{'id':6002," + stock + ",'material':{'id':701},'inventoryqty':4.25,'updatetime':'2026-12-02'},"
                + "{'id':6003,'bizpartner':{'id':400},'org':{'id':100},'supplier':{'id':300},'material':{'id':702},'updatetime':'2026-12-03'}]},"
                + "'steps':[{'open':'scp_inventorypanel'},{'set':'inventoryqty','value':-1,'row':0},{'set':'inventoryqty','value':12,'row':0},"
                + "{'set':'inventoryqty','value':2.5,'row':1},{'hyperlink':'updatelog','row':1,'grid':'entryentity'},"
                + "{'set':'inventoryqty','value':3,'row':2,'view':'scp_inventorypanel'}]}");
        // a negative quantity is refused and nothing is stored
        assertTrue(step(printed, 2).contains("tip: 不可以输入小于零的数。") && !step(printed, 2).contains("success"), printed);
        // `compareTo` compares the value only, so the stored 2.5 passes whatever its scale.
        assertEquals(0, new BigDecimal("2.5").compareTo(Store.load("pur_stock", 6002).getBigDecimal("inventoryqty")));
        // each change leaves a log record, fractions as entered, which the log form lists
        assertTrue(Store.all("scp_inventorylog_record").stream().anyMatch(r -> r.getString("operation").contains("4.25pcs")), printed);
        // The log form opened for row 1 lists one record: that row's single change, from 4.25 to
        // 2.5.
        assertTrue(step(printed, 5).contains("rows added: entryentity 1"), printed);
        // an empty cell without a unit counts as zero
        assertTrue(Store.all("scp_inventorylog_record").stream().anyMatch(r -> r.getString("operation").contains("从0变成了3")), printed);
    }
}
