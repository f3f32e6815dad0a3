/*
 * Holds the package's custom permission name strings as Manifest.permission constants.
 */
package cc.velledex.h5;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.runxin.runlucky.permission.JPUSH_MESSAGE";

    public static final String MIPUSH_RECEIVE = "com.runxin.runlucky.permission.MIPUSH_RECEIVE";
  }
}
