/*
 * Formats a Throwable into one log string: for a BaseException, a code part with its translated
 * message, then the exception message, then the full stack trace, each on a new line. A second
 * overload does the same only when the given logger has the given level enabled.
 */
package com.ixnodor.aops.metric.util;

import com.ixnodor.aops.metric.common.BaseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.event.Level;

public class LogUtils {
    private LogUtils(){}

    public static String newLine(){
        return System.lineSeparator();
    }

    /**
     * 该方法可以记录请全部异常类堆栈信息
     * 如果异常类是自定义异常，错误码将会翻译为错误信息
     */
    public static String getLogException(Throwable e) {
        // A null throwable returns null rather than an empty string.
        if (e == null) {
            return null;
        }
        String error = "";
        // Only a BaseException adds the code prefix; MessageUtils translates the code, and the
        // message part is left out when no text comes back.
        if (e instanceof BaseException) {
            BaseException exception = (BaseException)e;
            error = "code:" + exception.getErrorCode();
            String errorMsg = MessageUtils.get(exception.getErrorCode());
            if (StringUtils.isNotEmpty(errorMsg)) {
                error = error + ", message:" + errorMsg;
            }

        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(error);

        // Example: new IllegalStateException("boom") gives an empty prefix, so the string starts
        // with a line separator, then error message:boom, then the stack trace.
        String errorMessage = e.getMessage();
        if (StringUtils.isNotBlank(errorMessage)) {
            stringBuilder.append(System.lineSeparator()).append("error message:").append(errorMessage);
        }

        if (StringUtils.isNotBlank(ExceptionUtils.getStackTrace(e))) {
            stringBuilder.append(System.lineSeparator() + ExceptionUtils.getStackTrace(e));
        }

        return stringBuilder.toString();
    }

    /**
     * 注意：在调用该方法之前请判断实例的日志级别是否开启，如果没有开启，会返回null
     */
    public static String getLogException(Throwable e, Level level, Logger log) {
        boolean logEnable = false;
        // A null level, or a level not enabled on log, matches none of these, and the method
        // returns null before any formatting or stack trace work.
        if ((level == Level.TRACE && log.isTraceEnabled()) ||
                (level == Level.DEBUG && log.isDebugEnabled()) ||
                (level == Level.INFO && log.isInfoEnabled()) ||
                (level == Level.WARN && log.isWarnEnabled()) ||
                (level == Level.ERROR && log.isErrorEnabled())) {
            logEnable = true;
        }
        if (!logEnable) {
            return null;
        }

        if (e == null) {
            return null;
        }
        String error = "";
        if (e instanceof BaseException) {
            BaseException exception = (BaseException)e;
            error = "code:" + exception.getErrorCode();

            String errorMsg = MessageUtils.get(exception.getErrorCode());
            if (StringUtils.isNotEmpty(errorMsg)) {
                error = error + ", message:" + errorMsg;
            }

        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(error);

        String errorMessage = e.getMessage();
        if (StringUtils.isNotBlank(errorMessage)) {
            stringBuilder.append(System.lineSeparator()).append("error message:").append(errorMessage);
        }

        if (StringUtils.isNotBlank(ExceptionUtils.getStackTrace(e))) {
            stringBuilder.append(System.lineSeparator() + ExceptionUtils.getStackTrace(e));
        }

        return stringBuilder.toString();
    }

    public void trace(Logger log, String format, Object... objects) {
        log.trace(format, objects);

    }
}
