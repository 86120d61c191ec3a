/*
 * Runtime annotation for classes and methods that carries an integer API version. The custom
 * request mapping handler reads it to build a version condition.
 */
package com.ixnodor.aops.monitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.Mapping;

/**
 * <p>
 * Spring Boot中RequestMapping版本管理
 * </p>
 *
 */
@Mapping
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ApiVersion {

   int value();
}
