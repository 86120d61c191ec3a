/*
 * Wraps a request without overriding any method, so headers, attributes and parameters all come
 * from the wrapped request.
 */
package com.ixnodor.aops.metric.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * LogInfoDTOFilter 向下传递的请求包装，头信息和属性都来自被包装的请求
 */
public class HeaderMapRequestWrapper extends HttpServletRequestWrapper {

    public HeaderMapRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
