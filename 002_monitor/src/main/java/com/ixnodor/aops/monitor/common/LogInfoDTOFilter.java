package com.ixnodor.aops.monitor.common;

import com.ixnodor.aops.monitor.enums.LogTypeEnum;
import com.ixnodor.aops.monitor.util.IpUtil;
import com.ixnodor.cwop.log.LogInfoDTO;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;

/**
 * <p>
 * LogInfoDTOFilter  日志操作记录
 * </p>
 *
 */
@WebFilter(filterName = "logInfoDTOFilter", urlPatterns = "/api/v1/*", asyncSupported = true)
@Order(-1)
public class LogInfoDTOFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(LogInfoDTOFilter.class);

    @Value("${server.host:}")
    private String serverIp;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HeaderMapRequestWrapper requestWrapper = new HeaderMapRequestWrapper(req);
        attachAccount(requestWrapper, (HttpServletResponse) response);

        chain.doFilter(requestWrapper, response);
    }

    @Override
    public void destroy() {
    }

    public void attachAccount(HeaderMapRequestWrapper request, HttpServletResponse response) {
        String userIp = getUserHost(request);

        if (StringUtils.isEmpty(serverIp)) {
            // This runs only while the field is empty: the first request stores the local address
            // in the shared field, and later requests reuse it.
            serverIp = IpUtil.getLocalAddress().getHostAddress();
        }
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        // userId and accountId append "" to the header value, so a missing header becomes the text
        // "null"; userName and host stay null. The OS name is lowercased, so "Linux" becomes
        // "linux".
        logInfoDTO.setUserId(request.getHeader(BaseHeader.CURRENT_USERID) + "")
                .setUserName(request.getHeader(BaseHeader.CURRENT_USERNAME))
                .setName("")
                .setOsName(System.getProperty("os.name").toLowerCase())
                .setAccountId(request.getHeader(BaseHeader.CURRENT_ACCOUNDID) + "")
                .setUserIp(userIp)
                .setServerHostName(request.getHeader(BaseHeader.CURRENT_HOST))
                .setServerIp(serverIp)
                .setURI(request.getRequestURI())
                .setLogType(LogTypeEnum.OPRRATION.getValue());
        // Stored under the class's simple name, LogInfoDTO; any reader must use the same key.
        request.setAttribute(LogInfoDTO.class.getSimpleName(), logInfoDTO);
    }

    private String getUserHost(HttpServletRequest request) {
        String ip = request.getRemoteHost();
        if (ip.equals("0:0:0:0:0:0:0:1")) {
            ip = "127.0.0.1";
        }
        return ip.trim();
    }

}
