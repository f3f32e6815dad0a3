/*
 * Holds one global IData; data() returns null until setData is called.
 */
package cc.velledex.h5.common;

public class DataTransfer {

    public static IData iData;

    public static IData data() {
        return iData;
    }

    public static void setData(IData data) {
        iData = data;
    }

}
