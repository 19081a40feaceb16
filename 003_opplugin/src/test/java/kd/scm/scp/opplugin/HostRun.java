package kd.scm.scp.opplugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import host.Launcher;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Runs a script (single quotes for double) through the launcher, as the start does, and reads the store. */
final class HostRun {
    private HostRun() {
    }

    static String run(String script) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).run(script.replace('\'', '"'));
        return out.toString(StandardCharsets.UTF_8);
    }

    static DynamicObject bill(String entity, long id) {
        return Store.load(entity, id);
    }

    static DynamicObject row(String entity, long id, String entry, int index) {
        return bill(entity, id).getDynamicObjectCollection(entry).get(index);
    }

    /** A decimal field as plain text without trailing zeros ("4", "2.5"). */
    static String num(DynamicObject obj, String field) {
        BigDecimal v = obj.getBigDecimal(field);
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }
}
