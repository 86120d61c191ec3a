/*
 * Wraps the return values of controllers carrying the custom ResponseResult annotation in a
 * success ResponseResult before Spring writes the body. supports accepts every method, so all
 * filtering happens in beforeBodyWrite. Only JSON media types are wrapped, and bodies that are
 * already envelopes pass through unchanged.
 */
package com.ixnodor.aops.metric.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice(annotations = {com.ixnodor.aops.metric.annotation.ResponseResult.class})
public class ResponseResultHandlerAdvice
    implements ResponseBodyAdvice {

    private final static Logger log = LoggerFactory.getLogger(ResponseResultHandlerAdvice.class);

    @Override
    public boolean supports(MethodParameter methodParameter, Class aClass) {
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body,
                                  MethodParameter methodParameter,
                                  MediaType mediaType,
                                  Class aClass,
                                  ServerHttpRequest serverHttpRequest,
                                  ServerHttpResponse serverHttpResponse) {

        // Bodies for any other media type, such as text/plain, are returned exactly as the
        // controller produced them.
        if (!(MediaType.APPLICATION_JSON.equals(mediaType) || MediaType.APPLICATION_JSON_UTF8.equals(mediaType))) {
            return body;
        }

        // Already-wrapped results, including failure envelopes, are not wrapped a second time.
        if (body instanceof ResponseResult) {
            return body;
        }
        ResponseResult<Object> responseResult = ResponseResult.success(body);
        // Logs every wrapped response at info level through the Lombok toString, which includes
        // the whole data payload.
        log.info("responseResult={}",responseResult.toString());
        return responseResult;
    }

}
