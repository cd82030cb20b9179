/*
 * Unchecked exception that carries an integer error code with its message; callers read getCode to
 * tell failures apart.
 */
package com.telnelin.common.support;

/**
 * 业务异常：携带错误码，供调用方区分 1001、6020、6027 等。
 */
public class BizException extends RuntimeException {

    private final int code;

    public BizException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
