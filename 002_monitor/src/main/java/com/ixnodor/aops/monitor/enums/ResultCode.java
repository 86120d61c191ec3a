package com.ixnodor.aops.monitor.enums;

import com.ixnodor.aops.monitor.util.MessageUtils;

/**
 * 接口返回码. The code is also the i18n message key, as for BaseException codes; defaultMessage is
 * used when the bundle has no such key.
 */
public enum ResultCode {

    SUCCESS("0", "success"),
    FAILURE("1000000", "系统异常");

    private final String code;
    private final String defaultMessage;

    ResultCode(String code, String defaultMessage) {
        this.code = code;
        this.defaultMessage = defaultMessage;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        try {
            String message = MessageUtils.get(code);
            return message == null ? defaultMessage : message;
        } catch (Exception e) {
            return defaultMessage;
        }
    }
}
