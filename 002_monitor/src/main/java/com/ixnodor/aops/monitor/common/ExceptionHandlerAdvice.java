/*
 * Turns exceptions from controllers marked with the ResponseResult annotation into failure
 * ResponseResult bodies, logging each one. The annotation is named by its full package because the
 * return type of the same simple name lives in this package.
 */
package com.ixnodor.aops.monitor.common;

import com.ixnodor.aops.monitor.enums.ResultCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * <p>
 * 全局运行时异常处理类
 * </p>
 *
 */
@RestControllerAdvice(annotations = com.ixnodor.aops.monitor.annotation.ResponseResult.class)
public class ExceptionHandlerAdvice {

    private static final Logger log = LoggerFactory.getLogger(ExceptionHandlerAdvice.class);

    /**
     * <p>Title: exceptionHandler</p>
     * <p>Description: 其他异常处理</p>
     *
     * @param e 异常对象
     * @return 异常返回
     */
    @ExceptionHandler(Exception.class)
    public ResponseResult exceptionHandler(Exception e) {
        log.error("system error", e);
        return ResponseResult.failure(ResultCode.FAILURE);
    }

    /**
     * <p>Title: exceptionHandler</p>
     * <p>Description: 系统异常处理</p>
     *
     * @param e 异常对象
     * @return 异常返回
     */
    @ExceptionHandler(BaseException.class)
    public ResponseResult exceptionHandler(BaseException e) {
        // Spring picks the handler whose exception type is closest to the thrown one.
        // BaseException and its subclasses land here and carry their own code and message, while
        // other exceptions get the generic FAILURE code.
        log.error("base exception", e);
        return ResponseResult.failure(e);
    }

}
