package com.ixnodor.aops.monitor.common;

import com.ixnodor.aops.monitor.util.MessageUtils;

import java.io.Serializable;

/**
 * Carries a string error code and message. The long-code constructor looks the message up through
 * MessageUtils, using the code's decimal text as the key.
 */
public class BaseException extends RuntimeException implements Serializable {
    public static final long serialVersionUID = 1L;

    private String errorCode;

    private String errorMsg;

    public BaseException() {
    }

    /**
     * Plain message without a code: the message is also the errorMsg returned to the client.
     */
    public BaseException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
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

    public BaseException(long code) {
        super(MessageUtils.get(String.valueOf(code)));
        String strCode = String.valueOf(code);
        this.errorCode = strCode;
        this.errorMsg = MessageUtils.get(strCode);
    }
}
