/*
 * Carries an integer API version on a controller class or method, read at runtime to add a version
 * condition to request mapping.
 */
package com.ixnodor.aops.metric.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.Mapping;

/**
 *  定义版本号
 *
 */
@Mapping
@Retention(value= RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ApiVersion {

    // Required, since it has no default.
    int value() ;
}
