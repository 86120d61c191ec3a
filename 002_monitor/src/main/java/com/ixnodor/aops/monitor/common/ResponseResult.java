package com.ixnodor.aops.monitor.common;

import com.ixnodor.aops.monitor.enums.ResultCode;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *      响应结果封装工具类，使用请添加注解@ResponseResult
 * </p>
 *
 */
@ToString
public class ResponseResult<T> {

    private static final Logger log = LoggerFactory.getLogger(ResponseResult.class);

    /**
     * 处理结果
     */
    @JsonProperty("result")
    private boolean result;
    /**
     * 错误码
     */
    @JsonProperty("error_code")
    private String errorCode;
    /**
     * 错误信息
     */
    @JsonProperty("error_msg")
    private String errorMsg;
    /**
     * 数据
     */
    @JsonProperty("data")
    private T data;

    /**
     * 构造方法
     *
     * @param result
     * @param resultCode
     * @param data
     */
    public ResponseResult(boolean result, ResultCode resultCode, T data) {
        this.result = result;
        this.errorCode = resultCode.getCode();
        this.errorMsg = resultCode.getMessage();
        this.data = data;
    }

    /**
     * 构造方法
     *
     * @param result
     * @param errorCode
     * @param errorMsg
     * @param data
     */
    public ResponseResult(final boolean result, final String errorCode, final String errorMsg, final T data) {
        this.result = result;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.data = data;
    }

    /**
     * <p>Title: success</p>
     * <p>Description: 响应成功工具类，使用请添加注解@ResponseResult</p>
     *
     * @param data 返回数据
     * @return ResponseResult
     */
    public static ResponseResult<Object> success(Object data) {
        // Success always carries the ResultCode.SUCCESS code and message alongside the data.
        return new ResponseResult<>(true, ResultCode.SUCCESS, data);
    }

    /**
     * <p>Title: failure</p>
     * <p>Description: 响应失败工具类，使用请添加注解@ResponseResult</p>
     *
     * @param resultCode
     * @return ResponseResult
     */
    public static ResponseResult<Object> failure(ResultCode resultCode) {
        // Data is always null here; the code and message come from the given ResultCode.
        return new ResponseResult<>(false, resultCode, null);
    }

    /**
     * <p>Title: failure</p>
     * <p>Description: 响应失败工具类，使用请添加注解@ResponseResult</p>
     *
     * @param e
     * @return ResponseResult
     */
    public static ResponseResult<Object> failure(BaseException e) {
        // The code and message are copied from the exception as they are.
        return new ResponseResult<>(false, e.getErrorCode(), e.getErrorMsg(), null);
    }


}
