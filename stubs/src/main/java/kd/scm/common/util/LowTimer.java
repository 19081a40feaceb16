// Stand-in for the vendor module's stopwatch for log lines.
package kd.scm.common.util;

public class LowTimer {
    private long start = System.currentTimeMillis();

    /** Milliseconds since construction or the last reset. */
    public long msValue() {
        return System.currentTimeMillis() - start;
    }

    public void reset() {
        start = System.currentTimeMillis();
    }
}
