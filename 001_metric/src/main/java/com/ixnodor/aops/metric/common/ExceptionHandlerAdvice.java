/*
 * Turns exceptions from controllers annotated with the ResponseResult annotation into this
 * package's ResponseResult response class. Spring picks the closest matching handler, so a
 * BaseException keeps its own code and message while any other exception becomes the generic
 * FAILURE result.
 */
package com.ixnodor.aops.metric.common;

import com.ixnodor.aops.metric.enums.ResultCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 *
 * 异常处理
 *
 */
@RestControllerAdvice(annotations = com.ixnodor.aops.metric.annotation.ResponseResult.class)
public class ExceptionHandlerAdvice {
    private static final Logger log = LoggerFactory.getLogger(ExceptionHandlerAdvice.class);

    @ExceptionHandler({Exception.class})
    public ResponseResult exceptionHandler(Exception e) {
        log.error("system error", e);
        return ResponseResult.failure(ResultCode.FAILURE);
    }

    @ExceptionHandler({BaseException.class})
    public ResponseResult exceptionHandler(BaseException e) {
        log.error("base exception", e);
        return ResponseResult.failure(e);
    }
}
