// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper;

import kd.bos.stub.Store;

public class DBServiceHelper {
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public static String genStringId() {
        return Long.toString(Store.newId(), 36).toUpperCase();
    }
}
