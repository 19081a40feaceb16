package kd.scm.scp.common.util;

/**
 * 字符串格式工具
 */
public final class StringPatternUtil {

    private StringPatternUtil() {
    }

    /**
     * Number of lines of a text: line breaks (\r\n, \n or \r) separate lines, and a break at the
     * very end does not start a new one. "a" and "a\n" give 1, "a\nb" gives 2, null or "" give 0.
     */
    public static int getLines(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        // Limit -1 keeps trailing empty pieces, so "a\n" splits to "a" and "", and that last empty
        // piece is dropped below. "\r\n" is listed first so it counts as one break.
        String[] lines = text.split("\r\n|\r|\n", -1);
        int count = lines.length;
        if (lines[count - 1].isEmpty()) {
            count--;
        }
        return count;
    }
}
