/*
 * Wraps a request without overriding any method, so every call passes straight through to the
 * wrapped request.
 */
package com.ixnodor.aops.monitor.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * <p>
 * 请求包装类，LogInfoDTOFilter 用它替换原请求往下传递
 * </p>
 *
 */
public class HeaderMapRequestWrapper extends HttpServletRequestWrapper {

    public HeaderMapRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
