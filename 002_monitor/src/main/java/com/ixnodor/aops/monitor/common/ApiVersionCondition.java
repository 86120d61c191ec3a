/*
 * Matches a request when the first /v followed by digits and a slash in its URI carries a version
 * at least as high as this condition's. For example, with apiVersion 2, /api/v3/x matches,
 * /api/v1/x does not, and /api/v2 with no slash after the digits does not.
 */
package com.ixnodor.aops.monitor.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.mvc.condition.RequestCondition;

/**
 * <p>
 * 接口版本匹配条件：请求路径中的版本号(/api/v1/***)不小于注解版本时匹配
 * </p>
 *
 */
public class ApiVersionCondition implements RequestCondition<ApiVersionCondition> {

    private static final Pattern VERSION_PREFIX_PATTERN = Pattern.compile("/v(\\d+)/");

    private final int apiVersion;

    public ApiVersionCondition(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    /**
     * The method-level version wins over the class-level one.
     */
    @Override
    public ApiVersionCondition combine(ApiVersionCondition other) {
        return new ApiVersionCondition(other.getApiVersion());
    }

    /**
     * A request without a version segment does not match.
     */
    @Override
    public ApiVersionCondition getMatchingCondition(HttpServletRequest request) {
        Matcher matcher = VERSION_PREFIX_PATTERN.matcher(request.getRequestURI());
        if (matcher.find()) {
            // A digit run too long for an int makes parseInt throw NumberFormatException instead
            // of the method returning null.
            int version = Integer.parseInt(matcher.group(1));
            if (version >= this.apiVersion) {
                return this;
            }
        }
        return null;
    }

    /**
     * The highest version is preferred when several conditions match.
     */
    @Override
    public int compareTo(ApiVersionCondition other, HttpServletRequest request) {
        // Comparing other against this, the reverse of natural order, makes the higher version
        // sort first.
        return Integer.compare(other.getApiVersion(), this.apiVersion);
    }
}
