/*
 * Response envelope that is serialized to JSON as result, error_code, error_msg and data. The
 * factory methods fill it either from a ResultCode or from a BaseException. success sets result to
 * true with the SUCCESS code. Both failure variants set result to false with null data.
 */
package com.ixnodor.aops.metric.common;

import com.ixnodor.aops.metric.enums.ResultCode;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString
@AllArgsConstructor
public class ResponseResult<T> {

    private final static Logger log = LoggerFactory.getLogger(ResponseResult.class);

    @JsonProperty("result")
    private boolean result;
    @JsonProperty("error_code")
    private String errorCode;
    @JsonProperty("error_msg")
    private String errorMsg;
    @JsonProperty("data")
    private T data;

    public ResponseResult(boolean result, ResultCode resultCode, T data) {
        this.result = result;
        this.errorCode = resultCode.getCode();
        this.errorMsg = resultCode.getMessage();
        this.data = data;
    }

    public static ResponseResult<Object> success(Object data) {
        return new ResponseResult<>(true, ResultCode.SUCCESS, data);
    }

    public static ResponseResult<Object> failure(ResultCode resultCode) {
        return new ResponseResult<>(false, resultCode, null);
    }

    /**
     * Takes the exception's own code and message strings through the four-argument Lombok
     * constructor instead of a ResultCode.
     */
    public static ResponseResult<Object> failure(BaseException e) {
        return new ResponseResult<>(false, e.getErrorCode(), e.getErrorMsg(), null);
    }


}
