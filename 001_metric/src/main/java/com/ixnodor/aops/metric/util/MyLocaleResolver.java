/*
 * Spring MVC locale resolver that reads a lang request parameter of the form language_country and
 * falls back to the request's own locale when the parameter is empty. setLocale stores nothing, so
 * the locale is worked out again for each request.
 */
package com.ixnodor.aops.metric.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.LocaleResolver;

public class MyLocaleResolver implements LocaleResolver {


    @Override
    public Locale resolveLocale(HttpServletRequest httpServletRequest) {
        // 获取参数
        String lang = httpServletRequest.getParameter("lang");
        if (StringUtils.isEmpty(lang)) {
            // 如果没有选择语言 则选择默认
            return httpServletRequest.getLocale();
        }

        // 按 语言_国家 拆分参数
        String[] split = lang.split("_");
        // Splitting "_" gives an empty array because String.split drops trailing empty strings.
        if (split.length == 0) {
            return httpServletRequest.getLocale();
        }
        if (split.length < 2) {
            return new Locale(split[0]);
        }
        // Parts after the second are ignored, so "zh_CN_x" gives language zh and country CN.
        return new Locale(split[0], split[1]);
    }

    @Override
    public void setLocale(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Locale locale) {

    }
}
