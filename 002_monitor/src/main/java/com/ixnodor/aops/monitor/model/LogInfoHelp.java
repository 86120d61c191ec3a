/*
 * Mutable log-entry holder with Lombok accessors, filled in one expression through a configuring
 * callback.
 */
package com.ixnodor.aops.monitor.model;

import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;

@Data
public class LogInfoHelp {
    private HttpServletRequest request;

    private String operateType;

    private int logType;

    private boolean result;

    private String exception;

    private String operateDetail;

    private String modelName;

    /**
     * Creates an empty instance, lets the consumer set its fields, then returns it; a null
     * consumer throws NullPointerException.
     */
    public static LogInfoHelp build(Consumer<LogInfoHelp> consumer) {
        LogInfoHelp bo = new LogInfoHelp();
        consumer.accept(bo);
        return bo;
    }
}
