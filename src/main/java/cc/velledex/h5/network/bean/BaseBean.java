package cc.velledex.h5.network.bean;

/**
 * The envelope of every reply: {"code": 200, "message": "..."}; each API's bean extends it with
 * its data. The codes follow HTTP's (200 success, 401 token invalid, 701 retry).
 */
public class BaseBean {
    public static final int CODE_SUCCESS = 200;

    private int code;
    private String message;

    /** Runs before isSuccess and getCode are read: a bean that derives fields from others overrides it. */
    public void set() {
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
