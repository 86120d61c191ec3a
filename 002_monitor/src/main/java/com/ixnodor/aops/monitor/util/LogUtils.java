/*
 * Static helpers for writing logs: the platform line separator, a multi-line text form of an
 * exception, and a pass-through to SLF4J trace.
 */
package com.ixnodor.aops.monitor.util;

import com.ixnodor.aops.monitor.common.BaseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

/**
 * LogUtils for log write utility
 */
public class LogUtils {

    /**
     * The private constructor blocks instances of this static helper class.
     */
    private LogUtils() {
    }

    /**
     * get OS line separator
     *
     * @return OS line separator
     */
    public static String newLine() {
        return System.lineSeparator();
    }


    /**
     * format an exception (error code, message and stack trace) for logging
     */
    public static String getLogException(Throwable e) {
        if (e == null) {
            return null;
        }
        // For any other exception this stays empty, so the result begins with a line separator.
        String error = "";
        if (e instanceof BaseException) {
            BaseException exception = (BaseException) e;
            error = "code:" + exception.getErrorCode();
            String errorMsg = MessageUtils.get(exception.getErrorCode());
            if (StringUtils.isNotEmpty(errorMsg)) {
                error += ", message:" + errorMsg;
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(error);
        String errorMessage = e.getMessage();
        if (StringUtils.isNotBlank(errorMessage)) {
            stringBuilder.append(LogUtils.newLine()).append("error message:").append(errorMessage);
        }
        if (StringUtils.isNotBlank(ExceptionUtils.getStackTrace(e))) {
            stringBuilder.append(System.lineSeparator() + ExceptionUtils.getStackTrace(e));
        }

        return stringBuilder.toString();
    }

    public void trace(Logger log, String format, Object... objects) {
        // The format uses SLF4J "{}" placeholders, which are filled from objects in order.
        log.trace(format, objects);
    }
}
