package cc.velledex.h5.util;

public class StringUtils {

    /** null, empty or only white space */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }
}
