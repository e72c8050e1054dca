/*
 * Unchecked exception joining code and text into one message, e.g. 404 and "missing" give
 * "404:missing".
 */
package com.syviren.build.exception;

/**
 * 业务异常，code取自ErrCode，记入消息
 */
public class InheExceptionBase extends RuntimeException {

    public InheExceptionBase(Integer code, String message) {
        super(code + ":" + message);
    }
}
