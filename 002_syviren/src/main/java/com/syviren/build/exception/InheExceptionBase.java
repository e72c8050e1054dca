package com.syviren.build.exception;

/**
 * 业务异常，code取自ErrCode
 */
public class InheExceptionBase extends RuntimeException {

    private final Integer code;

    public InheExceptionBase(Integer code, String message) {
        super(code + ":" + message);
        this.code = code;
    }

    public Integer getCode() {
        return this.code;
    }
}
