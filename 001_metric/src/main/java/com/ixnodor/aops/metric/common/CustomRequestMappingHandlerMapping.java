/*
 * Adds API version matching to Spring MVC request mapping. While registering handlers, Spring asks
 * for a custom condition per controller class and per handler method; both look up ApiVersion and
 * wrap its value in ApiVersionCondition.
 */
package com.ixnodor.aops.metric.common;

import com.ixnodor.aops.metric.annotation.ApiVersion;

import java.lang.reflect.Method;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * @describe:  控制接口的版本
 */
public class CustomRequestMappingHandlerMapping extends RequestMappingHandlerMapping {

    @Override
    protected RequestCondition<?> getCustomTypeCondition(Class<?> handlerType) {
        ApiVersion apiVersion = AnnotationUtils.findAnnotation(handlerType, ApiVersion.class);
        return createCondition(apiVersion);
    }

    @Override
    protected RequestCondition<?> getCustomMethodCondition(Method method) {
        ApiVersion apiVersion = AnnotationUtils.findAnnotation(method, ApiVersion.class);
        return createCondition(apiVersion);
    }

    public RequestCondition<ApiVersionCondition> createCondition(ApiVersion apiVersion){
        // Null means no extra condition, so handlers without ApiVersion are mapped as usual.
        return apiVersion == null ? null : new ApiVersionCondition(apiVersion.value());
    }

}
