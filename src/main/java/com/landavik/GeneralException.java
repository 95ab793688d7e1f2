/*
 * Runtime exception that carries a numeric error code and optional extra values alongside its
 * message and cause.
 */
package com.landavik;

public class GeneralException extends RuntimeException {
    /**
     * Codes 400 and 401 follow the HTTP status values for bad request and unauthorized.
     */
    public static final int UNSUPPORTED_OPERATION = 1;
    public static final int BAD_REQUEST = 400;
    public static final int AUTHORIZATION_FAILED = 401;

    public int errorCode;
    public Object[] infos;

    public GeneralException(int errorCode, String msg, Object... infos) {
        super(msg);
        this.errorCode = errorCode;
        this.infos = infos;
    }

    public GeneralException(int errorCode, Throwable ex, String msg, Object... infos) {
        super(msg, ex);
        this.errorCode = errorCode;
        this.infos = infos;
    }

    /**
     * Leaves infos null.
     */
    public GeneralException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public GeneralException(int errorCode, String msg, Throwable thr) {
        super(msg, thr);
        this.errorCode = errorCode;
    }

    /**
     * Leaves errorCode at 0, which matches none of the defined codes, and leaves infos null.
     */
    public GeneralException(String msg, Throwable thr) {
        super(msg, thr);
    }


}
