// Stand-in for the host platform's database service: fresh ids from the host's sequence.
package kd.bos.servicehelper;

import host.Host;

public class DBServiceHelper {
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Host.newId();
        }
        return ids;
    }
}
