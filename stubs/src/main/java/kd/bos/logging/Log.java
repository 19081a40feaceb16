// Stand-in for the host platform's logger: written to standard error when -Dhost.log=true.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private static boolean on() {
        return Boolean.getBoolean("host.log");
    }

    private void write(String level, Object msg, Object... args) {
        if (on()) {
            String s = String.valueOf(msg);
            for (Object a : args) {
                if (!(a instanceof Throwable)) {
                    s = s.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                }
            }
            System.err.println(level + " " + name + " " + s);
            if (msg instanceof Throwable) {
                ((Throwable) msg).printStackTrace();
            }
        }
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void debug(String msg, Object... args) {
        write("DEBUG", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void warn(Throwable e) {
        write("WARN", e);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable e) {
        write("ERROR", e);
    }

    public void error(String msg, Throwable e) {
        write("ERROR", msg + " " + e);
    }

    public boolean isInfoEnabled() {
        return on();
    }

    public boolean isDebugEnabled() {
        return on();
    }
}
