/*
 * Wraps JSON bodies returned by controllers that carry the ResponseResult annotation in a success
 * ResponseResult before Spring writes them; supports accepts every handler in that scope, so
 * beforeBodyWrite decides body by body.
 */
package com.ixnodor.aops.monitor.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice(annotations = com.ixnodor.aops.monitor.annotation.ResponseResult.class)
public class ResponseResultHandlerAdvice implements ResponseBodyAdvice {
    private final static Logger log = LoggerFactory.getLogger(ResponseResultHandlerAdvice.class);


    @Override
    public boolean supports(MethodParameter methodParameter, Class aClass) {
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object o, MethodParameter methodParameter, MediaType mediaType, Class aClass, ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse) {
        // Exact media-type match: anything other than plain application/json or its UTF-8 variant,
        // such as text or JSON with other parameters, is written as returned.
        if(!MediaType.APPLICATION_JSON.equals(mediaType) && !MediaType.APPLICATION_JSON_UTF8.equals(mediaType)) {
            return o;
        }

        // Bodies already built as a ResponseResult pass through as they are, so they are never
        // wrapped twice.
        if(o instanceof ResponseResult) {
            return o;
        }
        ResponseResult<Object> responseResult = ResponseResult.success(o);
        log.info("responseResult={}", responseResult.toString());
        return responseResult;
    }
}
