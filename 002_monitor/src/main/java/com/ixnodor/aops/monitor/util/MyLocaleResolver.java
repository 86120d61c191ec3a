/*
 * Picks the request locale from a "lang" query parameter such as "zh_CN" and falls back to the
 * browser's Accept-Language locale.
 */
package com.ixnodor.aops.monitor.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.LocaleResolver;

public class MyLocaleResolver implements LocaleResolver {

    @Override
    public Locale resolveLocale(HttpServletRequest httpServletRequest) {

        String lang = httpServletRequest.getParameter("lang");

        //遵循浏览器
        if (StringUtils.isEmpty(lang)) {
            return httpServletRequest.getLocale();
        }

        // "zh_CN" splits into ["zh", "CN"] and gives language zh with country CN, while "en" gives
        // language en only.
        String[] split = lang.split("_");
        // An input made only of underscores, such as "_", splits into an empty array because
        // String.split drops trailing empty strings.
        if (split.length == 0) {
            return httpServletRequest.getLocale();
        }

        Locale locale = split.length > 1 ? new Locale(split[0], split[1]) : new Locale(split[0]);

        return locale;
    }

    /**
     * Empty, so the locale cannot be changed through this resolver; each request is resolved again
     * from its parameter.
     */
    @Override
    public void setLocale(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Locale locale) {

    }
}
