package com.ixnodor.aops.metric.common;

import com.ixnodor.aops.metric.enums.LogTypeEnum;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.xxl.job.core.util.IpUtil;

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

@WebFilter(filterName = "logInfoDTOFilter",urlPatterns = "/api/v1/*",asyncSupported = true)
@Order(-1)
public class LogInfoDTOFilter  implements Filter {
    private static final Logger log = LoggerFactory.getLogger(LogInfoDTOFilter.class);

    @Value("${server.host:}")
    private String serverIp;


    @Override
    public void init(FilterConfig filterConfig) throws ServletException  {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HeaderMapRequestWrapper requestWrapper = new HeaderMapRequestWrapper(req);

        this.attachAccount(requestWrapper, (HttpServletResponse)response);
        // The wrapper, not the original request, goes down the chain, so later filters and
        // handlers receive the object the attribute was set on.
        chain.doFilter(requestWrapper, response);

    }

    @Override
    public void destroy() {

    }

    public void attachAccount(HeaderMapRequestWrapper request, HttpServletResponse response) {
        String userIp = this.getUserHost(request);
        // With server.host unset, the local address is resolved on the first request and kept in
        // the field for all later ones.
        if(StringUtils.isEmpty(serverIp)){
            serverIp = IpUtil.getLocalAddress().getHostAddress();
        }
        LogInfoDTO logInfoDTO = new LogInfoDTO();
        logInfoDTO.setUserId(request.getHeader(BaseHeader.CURRENT_USERID))
                .setUserName(request.getHeader(BaseHeader.CURRENT_USERNAME))
                .setOsName(System.getProperty("os.name").toLowerCase())
                .setAccountId(request.getHeader(BaseHeader.CURRENT_ACCOUNDID))
                .setUserIp(userIp)
                .setServerHostName(request.getHeader(BaseHeader.CURRENT_HOST))
                .setServerIp(serverIp)
                .setURI(request.getRequestURI())
                .setLogType(LogTypeEnum.OPRRATION.getValue());
        // Readers fetch it with the key "LogInfoDTO", the simple class name.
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
