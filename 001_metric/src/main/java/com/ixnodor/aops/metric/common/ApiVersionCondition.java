/*
 * Matches a handler to a request only when the URI's /api/v{n} segment carries exactly this
 * version; on combine the method-level version replaces the class-level one, and higher versions
 * rank first.
 */
package com.ixnodor.aops.metric.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.mvc.condition.RequestCondition;

/**
 * 接口版本匹配条件：请求路径 /api/v{n}/... 中的版本号 n 等于 @ApiVersion 的值时匹配
 */
public class ApiVersionCondition implements RequestCondition<ApiVersionCondition> {

    /**
     * The trailing (/|$) keeps /api/v2x from matching, and find() lets the segment follow a
     * context path.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("/api/v(\\d+)(/|$)");

    private final int apiVersion;

    public ApiVersionCondition(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    /**
     * 方法上的版本覆盖类上的版本
     */
    @Override
    public ApiVersionCondition combine(ApiVersionCondition other) {
        return new ApiVersionCondition(other.getApiVersion());
    }

    /**
     * 路径中没有版本号或版本号不同则不匹配
     */
    @Override
    public ApiVersionCondition getMatchingCondition(HttpServletRequest request) {
        Matcher matcher = VERSION_PATTERN.matcher(request.getRequestURI());
        if (matcher.find() && String.valueOf(this.apiVersion).equals(matcher.group(1))) {
            return this;
        }
        return null;
    }

    /**
     * 版本号大的优先
     */
    @Override
    public int compareTo(ApiVersionCondition other, HttpServletRequest request) {
        // Version 3 compared with version 1 gives 1 - 3 = -2, so version 3 sorts first.
        return other.getApiVersion() - this.apiVersion;
    }
}
