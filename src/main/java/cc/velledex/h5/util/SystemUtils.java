package cc.velledex.h5.util;

public class SystemUtils {

    /**
     * Whether remote is a newer version than current. Versions are numbers joined by "." with an
     * optional build after "_", such as "0.1.1_240925"; they are compared number by number, a
     * missing number counting as 0.
     */
    public static boolean isUpdate(String current, String remote) {
        String[] cur = current.split("[._]");
        String[] rem = remote.split("[._]");
        for (int i = 0; i < Math.max(cur.length, rem.length); i++) {
            long c = i < cur.length ? Long.parseLong(cur[i]) : 0;
            long r = i < rem.length ? Long.parseLong(rem[i]) : 0;
            if (r != c) {
                return r > c;
            }
        }
        return false;
    }
}
