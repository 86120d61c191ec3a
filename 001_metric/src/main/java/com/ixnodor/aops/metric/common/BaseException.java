/*
 * Runtime exception holding a string error code, a message and format arguments, which
 * ExceptionHandlerAdvice turns into a failure response. The numeric constructors look up the
 * message text through MessageUtils, using the code as the key.
 */
package com.ixnodor.aops.metric.common;

import com.ixnodor.aops.metric.util.MessageUtils;

import java.io.Serializable;

public class BaseException extends RuntimeException implements Serializable {
    public static final long serialVersionUID = 1L;

    private String errorCode;

    private String errorMsg;

    private Object[] args;

    public BaseException() {
    }

    public BaseException(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public BaseException(Throwable cause) {
        super(cause);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public BaseException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.errorCode = errorCode;
    }

    /**
     * The code becomes its decimal string, for example 5001 becomes "5001", and that string is
     * both the stored errorCode and the lookup key for the message.
     */
    public BaseException(long code) {
        super(MessageUtils.get(String.valueOf(code)));
        String strCode = String.valueOf(code);
        this.errorCode = strCode;
        this.errorMsg = MessageUtils.get(strCode);
    }

    public BaseException(long code, String... args) {
        super(MessageUtils.get(String.valueOf(code)));
        String strCode = String.valueOf(code);
        this.errorCode = strCode;
        // The looked-up text is a String.format pattern, so its placeholders must match the args
        // given; the superclass message keeps the unformatted text.
        this.errorMsg = String.format(MessageUtils.get(strCode), args);
        this.args = args;
    }


    public Object[] getArgs() {
        return args;
    }
}
