/*
 * Adds an API version condition to Spring MVC request mappings. For each controller class and
 * handler method, Spring asks for a custom condition. When an ApiVersion annotation is found,
 * including on superclasses or interfaces or as a meta-annotation, an ApiVersionCondition with its
 * number is returned, and Spring combines the class and method conditions.
 */
package com.ixnodor.aops.monitor.common;

import com.ixnodor.aops.monitor.annotation.ApiVersion;

import java.lang.reflect.Method;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * <p>
 * 将controller接口URL添加版本号/api/v1/***
 * </p>
 *
 */
public class CustomRequestMappingHandlerMapping extends RequestMappingHandlerMapping {

   @Override
   protected RequestCondition<?> getCustomTypeCondition(Class<?> handlerType) {
      ApiVersion annotation = AnnotationUtils.findAnnotation(handlerType, ApiVersion.class);
      return createCondition(annotation);
   }

   @Override
   protected RequestCondition<?> getCustomMethodCondition(Method method) {
      ApiVersion annotation = AnnotationUtils.findAnnotation(method, ApiVersion.class);
      return createCondition(annotation);
   }

   public RequestCondition<ApiVersionCondition> createCondition(ApiVersion apiVersion) {
      // Null means no custom condition, so a handler without the annotation is mapped with no
      // version check.
      return apiVersion == null ? null : new ApiVersionCondition(apiVersion.value());
   }
}
