package kd.scm.scp.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import host.Launcher;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Runs a script (single quotes for double) through the launcher, as the start does, and reads the store. */
final class FormRun {
    /** The supplier user 1001 of partner 400 (supplier 300), in org 100. */
    static final String USER = "'user':{'id':1001,'org':100,'orgs':[100]},'params':{'eae607fb000143ac.isautoreceive':false},";
    static final String PARTNER = "'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},'bizpartner':{'id':400}}],"
            + "'bd_supplier':[{'id':300,'number':'S01','bizpartner':{'id':400}},{'id':301,'number':'S02','bizpartner':{'id':401}}],";

    private FormRun() {
    }

    static String run(String script) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).run(script.replace('\'', '"'));
        return out.toString(StandardCharsets.UTF_8);
    }

    static DynamicObject bill(String entity, long id) {
        return Store.load(entity, id);
    }

    static DynamicObject row(String entity, long id, int index) {
        return bill(entity, id).getDynamicObjectCollection("materialentry").get(index);
    }

    /** A decimal field as plain text without trailing zeros ("4", "2.5"). */
    static String num(DynamicObject obj, String field) {
        BigDecimal v = obj.getBigDecimal(field);
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }
}
