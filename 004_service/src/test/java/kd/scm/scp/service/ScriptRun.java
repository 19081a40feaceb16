package kd.scm.scp.service;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import host.Launcher;
import host.Store;

/** Runs an inline script (single quotes stand for double quotes) through the launcher, as the start does. */
public final class ScriptRun {
    private ScriptRun() {
    }

    /** What the host printed. */
    public static String run(String script) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every single quote becomes a double quote, so a script cannot carry a literal
        // apostrophe. The stream is UTF-8 with autoflush, so the Chinese messages survive intact.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).run(script.replace('\'', '"'));
        return out.toString(StandardCharsets.UTF_8);
    }

    public static DynamicObject bill(String entity, long id) {
        return Store.load(entity, id);
    }

    public static List<DynamicObject> all(String entity) {
        return Store.all(entity);
    }

    /** The first row of an entry of a bill. */
    public static DynamicObject row(DynamicObject bill, String entry) {
        // Expects the entry to have at least one row.
        return bill.getDynamicObjectCollection(entry).get(0);
    }

    /** A row of an entry of a stored bill. */
    public static DynamicObject row(String entity, long id, String entry, int index) {
        return bill(entity, id).getDynamicObjectCollection(entry).get(index);
    }

    /** A decimal field as plain text without trailing zeros ("4", "2.5"). */
    public static String num(DynamicObject obj, String field) {
        BigDecimal v = obj.getBigDecimal(field);
        // Zero is answered as "0" whatever its scale; 2.50 gives "2.5". The field must hold a
        // value, since null is not handled.
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }

    /** The printed output from one step's header up to the next one's. */
    public static String step(String printed, int step) {
        int from = printed.indexOf("== step " + step + ":");
        // The search starts past the header's own "== ". With no later header, to is -1 and the
        // slice runs to the end. A step whose header was never printed leaves from at -1, and
        // substring then throws.
        int to = printed.indexOf("== ", from + 3);
        return printed.substring(from, to < 0 ? printed.length() : to);
    }
}
