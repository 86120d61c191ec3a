/*
 * Around advice for methods annotated with LikeCondition that strips spaces from marked values
 * before the call. First, for each non-null argument, fields declared on its class and annotated
 * with LikeCondition are replaced in place; then arguments whose parameter is annotated are
 * replaced in the argument array passed to proceed.
 */
package com.ixnodor.aops.metric.common;

import com.ixnodor.aops.metric.annotation.LikeCondition;

import java.lang.reflect.Field;
import java.lang.reflect.Parameter;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * @describe: like 模糊查询的切面
 */
@Aspect
@Component
public class LikeConditionAspect {
    private static final Logger log = LoggerFactory.getLogger(LikeConditionAspect.class);

    @Pointcut("@annotation(com.ixnodor.aops.metric.annotation.LikeCondition)")
    public void pointcut() {

    }

    @Around("pointcut()")
    public Object inject(ProceedingJoinPoint pjp) throws Throwable {

        Object[] args = pjp.getArgs();
        // 1 判断实体类是否使用注解
        if (args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) continue;
                Class<?> aClass = args[i].getClass();
                // getDeclaredFields covers only the argument's own class, so annotated fields
                // inherited from a superclass stay unchanged.
                Field[] declaredFields = aClass.getDeclaredFields();
                for (Field declaredField : declaredFields) {
                    LikeCondition annotation = declaredField.getAnnotation(LikeCondition.class);
                    if (annotation != null) {
                        declaredField.setAccessible(true);
                        Object field = ReflectionUtils.getField(declaredField, args[i]);
                        // The replacement is a String, so an annotated field must accept a String;
                        // a null field value stays null.
                        ReflectionUtils.setField(declaredField, args[i], replaceLikeCondition(field));
                    }
                }
            }
            // 2 判断参数上使用注解
            MethodSignature signature = (MethodSignature) pjp.getSignature();
            Parameter[] parameters = signature.getMethod().getParameters();
            for (int i = 0; i < parameters.length; i++) {
                Parameter parameter = parameters[i];
                LikeCondition annotation = parameter.getAnnotation(LikeCondition.class);
                if (annotation != null) {
                    // Parameter positions match argument positions, so index i replaces the
                    // matching argument.
                    args[i] = replaceLikeCondition(args[i]);
                }
            }
        }
        Object res = pjp.proceed(args);

        return res;
    }



     static Object replaceLikeCondition(Object arg) {
        // True for every non-null value, so only null passes through unchanged; otherwise toString
        // is used, for example " ab c " becomes "abc", while tabs and other whitespace remain.
        if (arg instanceof Object) {
            String argStr = arg.toString();
            // 删除字符串中的所有空格
            return argStr.replaceAll(" ", "");
        }
        return arg;
    }
}
