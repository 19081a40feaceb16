package kd.scm.scp.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import host.Launcher;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Runs an inline script (single quotes stand for double quotes) through the launcher, as the start does. */
final class JobScript {
    private JobScript() {
    }

    /** What the host printed. */
    static String run(String script) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).run(script.replace('\'', '"'));
        return out.toString(StandardCharsets.UTF_8);
    }

    static DynamicObject bill(String entity, long id) {
        return Store.load(entity, id);
    }

    /** The printed output from one step's header up to the next one's. */
    static String step(String printed, int step) {
        int from = printed.indexOf("== step " + step + ":");
        int to = printed.indexOf("== ", from + 3);
        return printed.substring(from, to < 0 ? printed.length() : to);
    }
}
